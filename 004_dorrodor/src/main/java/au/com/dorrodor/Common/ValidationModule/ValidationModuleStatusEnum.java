/*
 * Ordered outcome scale; a higher id means a worse result.
 */
package au.com.dorrodor.Common.ValidationModule;

public enum ValidationModuleStatusEnum {
    UNKNOWN             (0),
	VALID	            (1),
	DATA_WARNINGS		(2),
	SCHEMA_WARNING  	(3),
	DATA_ERROR			(4),
	SCHEMA_INVALID		(5),
	FORMAT_INVALID		(6);
	
    private int TypeId;
    private ValidationModuleStatusEnum(int theTypeId) {
	    TypeId = theTypeId;
	}
    public int getStatusId() {
        return TypeId;
    }
    
    public boolean isAccepted(ValidationModuleStatusEnum s) {
        // True when this status's id is at least the argument's; for example,
        // DATA_ERROR.isAccepted(VALID) is true since 4 >= 1.
        return (this.TypeId >= s.getStatusId());
    }
}
