/*
 * Runs an SQL script read line by line on one JDBC connection. Lines are gathered into a command
 * until a line ends with the delimiter or equals the full-line delimiter; the command is then run
 * and any result rows are printed to the log writer. Comment lines are echoed and blank lines are
 * skipped. Inside a code block matched by the setCodeBlock patterns, lines only accumulate until
 * the end pattern matches. The public runScript applies the configured auto-commit and restores
 * the original afterwards, while the private overload handles reading, savepoints, execution,
 * errors and the final commit.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ConfigurationValueResolver;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.regex.Pattern;

/**
 * Tool to run database scripts
 */
public class DbScriptRunner {

	/**
	 * By default a command ends at a semicolon at the end of a line.
	 */
	private static final String DEFAULT_DELIMITER = ";";

	private Connection connection;

	private boolean stopOnError;
	private boolean autoCommit;

	private boolean debug;

	private PrintWriter logWriter = new PrintWriter(System.out);
	private PrintWriter errorLogWriter = new PrintWriter(System.err);

	private String delimiter = DEFAULT_DELIMITER;
	/**
	 * Null by default, so only the end-of-line delimiter ends commands until this is set.
	 */
	private String fullLineDelimiter;
	private boolean ignorePKViolations = false;
	private ConfigurationValueResolver variableResolver;
	
	/**
	 * Commands that start with insert or update, in any case, go through executeUpdate so that a
	 * row count is obtained; all others go through execute.
	 */
	private Pattern REGEX_DML = Pattern.compile("(?i)^\\s*(insert|update)\\s+.*");
	/**
	 * These stay null until setCodeBlock compiles all three together, so the end pattern is only
	 * used once a declare or begin pattern has set IsInCodeBlock.
	 */
	private Pattern REGEX_CodeBlockDeclare;
	private Pattern REGEX_CodeBlockBegin;
	private Pattern REGEX_CodeBlockEnd;

	/**
	 * Per-instance state that is reset at the start of each run; while it is true, no delimiter
	 * ends a command.
	 */
	private boolean IsInCodeBlock;

	/**
	 * Creates a runner for the given connection
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
	public DbScriptRunner(Connection connection, boolean autoCommit, boolean stopOnError) {
		this.connection = connection;
		this.autoCommit = autoCommit;
		this.stopOnError = stopOnError;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	/**
	 * Ignore primary key violations when executing commands
	 * 
	 * @param ignorePKViolations
	 */
	public void setIgnorePKViolations(boolean ignorePKViolations) {
		this.ignorePKViolations = ignorePKViolations;
	}

	/**
	 * Setter for a delimiter which ends the command when it makes up a whole line
	 * 
	 * @param delimiter
	 */
	public void setFullLineDelimiter(String delimiter) {
		this.fullLineDelimiter = delimiter;
	}

	/**
	 * Setter for the delimiter which ends a command at the end of a line
	 *
	 * @param delimiter
	 */
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * Defines the low level syntax of an embedded script block
	 * 
	 * @param theCodeBlockDeclare Regex for code block declare statement
	 * @param theCodeBlockBegin Regex for code block start
	 * @param theCodeBlockEnd Regex for code block end
	 */
	public void setCodeBlock(String theCodeBlockDeclare, String theCodeBlockBegin, String theCodeBlockEnd) {
		// Each fragment must match the whole trimmed line, ignoring case and surrounding
		// whitespace: "BEGIN" matches "  begin  " but not "begin x := 1;". The arguments are
		// treated as regex.
		this.REGEX_CodeBlockDeclare = Pattern.compile("(?i)^\\s*" + theCodeBlockDeclare + "\\s*$");
		this.REGEX_CodeBlockBegin = Pattern.compile("(?i)^\\s*" + theCodeBlockBegin + "\\s*$");
		this.REGEX_CodeBlockEnd = Pattern.compile("(?i)^\\s*" + theCodeBlockEnd + "\\s*$");
	}
	
	/**
	 * Set an ConfigurationValueResolver to assist with substituting variables
	 * 
	 * @param cvr
	 */
	public void setVariableResolver(ConfigurationValueResolver cvr) {
		this.variableResolver = cvr;
	}

	/**
	 * Setter to determine if debug messages will be printed
	 * 
	 * @param debug
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Setter for the print writer
	 * 
	 * @param logWriter - the new print writer to use
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
	public void setLogWriter(PrintWriter logWriter) {
		this.logWriter = logWriter;
	}

	/**
	 * Setter for the error print writer
	 * 
	 * @param errorLogWriter - the new error print writer to use
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
	public void setErrorLogWriter(PrintWriter errorLogWriter) {
		this.errorLogWriter = errorLogWriter;
	}

	/**
	 * Runs an SQL script (read in using the Reader parameter)
	 * 
	 * @param reader - the source of the script
	 * @throws SQLException if errors found
	 * @throws IOException
	 */
	public void runScript(Reader reader) throws IOException, SQLException {
		try {
			// Remembered so the finally block restores it even when the script fails.
			boolean originalAutoCommit = connection.getAutoCommit();
			try {
				if (originalAutoCommit != this.autoCommit) {
					connection.setAutoCommit(this.autoCommit);
				}
				runScript(connection, reader);
			} finally {
				connection.setAutoCommit(originalAutoCommit);
			}
		} catch (IOException e) {
			throw e;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Error running script.  Cause: " + e, e);
		}
	}

	/**
	 * Returns false, meaning the error may be passed over quietly, only when ignorePKViolations is
	 * set and the error is an integrity-constraint violation or has SQLState 23000 or 23505.
	 */
	private boolean reportError(SQLException sqlex) {

		boolean verbose = true;

		if (ignorePKViolations) {

			if (sqlex instanceof SQLIntegrityConstraintViolationException) {
				verbose = false;
			} else {
				if (sqlex.getSQLState().equalsIgnoreCase("23000") ||
						sqlex.getSQLState().equalsIgnoreCase("23505")) {
					verbose = false;
				}
			}
		}

		return verbose;
	}

	/**
	 * Returns the command text without its delimiter when this line ends a command, or null so the
	 * caller appends the line. With ";": "select 1;" gives "select 1", and "select" gives null.
	 */
	private String extractSqlCommand(String trimmedLine) {

		String command = null;

		if (IsInCodeBlock) {

			// The end line itself returns null, so it is appended and the block's command ends on
			// a later delimiter line.
			if (REGEX_CodeBlockEnd.matcher(trimmedLine).matches()) {
				IsInCodeBlock = false;
			}

		} else {

			if (REGEX_CodeBlockDeclare != null) {
				if (REGEX_CodeBlockDeclare.matcher(trimmedLine).matches()) {
					IsInCodeBlock = true;
				}
			}
			if (REGEX_CodeBlockBegin != null) {
				if (REGEX_CodeBlockBegin.matcher(trimmedLine).matches()) {
					IsInCodeBlock = true;
				}
			}

			if (!IsInCodeBlock) {

				// Only the last delimiter is stripped: "a;b;" gives "a;b".
				if (delimiter != null && trimmedLine.endsWith(delimiter)) {
					command = trimmedLine.substring(0, trimmedLine.lastIndexOf(delimiter));
				}

				// Checked after the end-of-line delimiter, so it wins when both match. It yields
				// an empty string, which runs the lines already buffered.
				if (fullLineDelimiter != null && trimmedLine.equals(fullLineDelimiter)) {
					command = trimmedLine.substring(0, trimmedLine.lastIndexOf(fullLineDelimiter));
				}
			}
		}

		return command;
	}

	/**
	 * Override this method if logging is required
	 * 
	 * @param theCommand
	 */
	public void executeCommandLog(String theCommand) {
	}

	/**
	 * Override this method if logging is required
	 * 
	 * @param theCommand
	 */
	public void executeResponseLog(String theCommand, int theNoRows) {
	}

	/**
	 * @throws IOException
	 * @throws SQLException
	 */
	private void runScript(Connection conn, Reader reader) throws IOException, SQLException {
		// Holds the current command text. It is set to null after each execution, recreated on the
		// next line, and printed on errors.
		StringBuffer command = null;
		try {
			LineNumberReader lineReader = new LineNumberReader(reader);
			String line = null;

			String selectSQL = null;
			PreparedStatement selectStmt = null;

			// Cleared so that a block left open by an earlier script does not carry over.
			IsInCodeBlock = false;

			while ((line = lineReader.readLine()) != null) {

				if (command == null) {
					command = new StringBuffer();
				}
				String trimmedLine = line.trim();
				String sqlCommand;
				// These checks come before extractSqlCommand, so comment lines never join a
				// command, even inside a code block.
				if (trimmedLine.startsWith("--")) {
					println(trimmedLine);

				} else if (trimmedLine.length() < 1) {
					// Do nothing

				} else if (trimmedLine.startsWith("//")) {
					println(trimmedLine);

				} else if (trimmedLine.startsWith("--")) {
					println(trimmedLine);

				} else if (trimmedLine.startsWith("/*")) {
					println(trimmedLine);

				} else if ((sqlCommand = extractSqlCommand(trimmedLine)) != null) {

					// Joins the final line to earlier ones with spaces: "insert into t" then
					// "values (1);" gives "insert into t values (1) ".
					command.append(sqlCommand);
					command.append(" ");

					try (Statement statement = conn.createStatement();) {

						Savepoint sp = null;

						// Savepoints are taken only in manual-commit mode. If one cannot be taken,
						// sp stays null and no partial rollback happens.
						if (!autoCommit) {
							try {
								sp = conn.setSavepoint();
							} catch (Exception e) {
							}
						}

						String executeSQL = command.toString();

						println(executeSQL);

						// The raw text has already been printed; the resolved text is what runs,
						// and it is printed too when debug is on.
						if (variableResolver != null) {
							executeSQL = variableResolver.resolveValue(command.toString(), false);

							if (debug) {
								println(executeSQL);
							}
						}

						int updCnt = 0;
						boolean hasResults = false;

						// When stopping on error, reportable errors are rethrown and end the run,
						// while ignorable ones roll back to the savepoint. Otherwise, errors are
						// logged and the run continues.
						if (stopOnError) {

							try {

								executeCommandLog(executeSQL);

								if (REGEX_DML.matcher(executeSQL).matches()) {
									updCnt = statement.executeUpdate(executeSQL);
								} else {
									// hasResults is set only in this branch, so result rows are
									// printed only when stopOnError is on.
									hasResults = statement.execute(executeSQL);
								}

								executeResponseLog(executeSQL, updCnt);

							} catch (SQLException e) {

								if (reportError(e)) {
									throw e;
								} else {
									if (sp != null) {
										conn.rollback(sp);
									}
								}
							}

						} else {

							try {

								executeCommandLog(executeSQL);

								if (REGEX_DML.matcher(executeSQL).matches()) {
									updCnt = statement.executeUpdate(executeSQL);
								} else {
									statement.execute(executeSQL);
								}

								executeResponseLog(executeSQL, updCnt);

							} catch (SQLException e) {

								if (reportError(e)) {
									e.fillInStackTrace();
									printlnError("Error executing: " + command);
									printlnError(e);
									if (sp != null) {
										conn.rollback(sp);
									}
								} else {
									if (sp != null) {
										conn.rollback(sp);
									}
								}
							}
						}

						// In auto-commit mode, this commits only when the connection reports
						// auto-commit off.
						if (autoCommit && !conn.getAutoCommit()) {
							conn.commit();
						}

						// Prints column labels, then each row, with values separated by tabs.
						try (ResultSet rs = statement.getResultSet()) {

							if (hasResults && rs != null) {

								ResultSetMetaData md = rs.getMetaData();
								int cols = md.getColumnCount();

								for (int i = 1; i <= cols; i++) {
									String name = md.getColumnLabel(i);
									print(name + "\t");
								}

								println("");

								while (rs.next()) {

									for (int i = 1; i <= cols; i++) {
										String value = rs.getString(i);
										print(value + "\t");
									}

									println("");
								}
							}
						}

						// Makes the next line start a fresh command.
						command = null;
					}

					Thread.yield();

				} else {
					// Lines that do not end a command are appended untrimmed.
					command.append(line);
					command.append(" ");
				}
			}

			// In manual mode, all commands are committed together once the whole script has run.
			if (!autoCommit) {
				conn.commit();
			}

		} catch (Exception e) {
			// Logs the command being built when the failure happened, then rethrows.
			e.fillInStackTrace();
			printlnError("Error executing: " + command);
			printlnError(e);
			throw e;
		} finally {

			// After the commit above there is nothing left to undo; after a failure, this discards
			// uncommitted work.
			if (!autoCommit) {
				conn.rollback();
			}

			flush();
		}
	}

	/**
	 * The output helpers do nothing when their writer is null, so a null writer silences that
	 * output.
	 */
	private void print(Object o) {
		if (logWriter != null) {
			logWriter.print(o);
		}
	}

	private void println(Object o) {
		if (logWriter != null) {
			logWriter.println(o);
		}
	}

	private void printlnError(Object o) {
		if (errorLogWriter != null) {
			errorLogWriter.println(o);
		}
	}

	private void flush() {
		if (logWriter != null) {
			logWriter.flush();
		}
		if (errorLogWriter != null) {
			errorLogWriter.flush();
		}
	}
}
