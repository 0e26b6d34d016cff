/*
 * A callback that runs one test on a database connection and fills in a testResult.
 */
package au.com.dorrodor.Pdr.Loader;

import java.sql.Connection;

interface testExecution
{
    void run(Connection theConnection, testResult theResult) throws Exception;
}
