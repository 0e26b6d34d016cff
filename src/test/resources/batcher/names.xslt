<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:template match="/r"><xsl:for-each select="n"><xsl:value-of select="."/>;</xsl:for-each></xsl:template>
</xsl:stylesheet>
