/*
 * A mutable record of one test: its number, description, SQL, pass status, actual output and
 * expected output.
 */
package au.com.dorrodor.Pdr.Loader;

class testResult
{
    public int testNo;
    public String testDesc;
    public String testSQL;
    public boolean testStatus;
    public Object databaseOutput;
    public String expectedOutput;
}
