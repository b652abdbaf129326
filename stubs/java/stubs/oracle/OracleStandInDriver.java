package stubs.oracle;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.h2.tools.RunScript;

/**
 * STAND-IN for the Oracle database holding the ETL repository (rep_task_inst_run, rep_wflow_run,
 * opb_subject) that brivibex.db.OracleConnect queries, which cannot be had on this machine.
 * A plain JDBC driver (registered in META-INF/services/java.sql.Driver) that accepts
 * jdbc:oracle:thin:@//host:port/service and hands on to an in-memory H2 database in Oracle mode, one
 * per host:port/service, living as long as the JVM. The first connection to a database creates it
 * with that connection's user and password (later connections must give the same) and runs the SQL
 * script named by the system property stubs.oracle.script (a file, else a class-path resource;
 * default: the class-path resource stubs/oracle/repository.sql) to create and fill the tables.
 */
public class OracleStandInDriver implements Driver {

	public static final String PREFIX = "jdbc:oracle:thin:@//";
	public static final String SCRIPT_SETTING = "stubs.oracle.script";
	public static final String DEFAULT_SCRIPT = "stubs/oracle/repository.sql";

	private static final Set<String> s_setFilled = new HashSet<>();

	static {
		try {
			DriverManager.registerDriver(new OracleStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String strUrl, Properties info) throws SQLException {
		if (!acceptsURL(strUrl))
			return null;
		String strTarget = strUrl.substring(PREFIX.length());
		if (!strTarget.matches("[^:/]+:\\d+/.+"))
			throw new SQLException("Expected " + PREFIX + "host:port/service, got " + strUrl);
		String strDb = strTarget.replaceAll("[^A-Za-z0-9_]", "_");
		Connection conn = org.h2.Driver.load().connect("jdbc:h2:mem:" + strDb + ";MODE=Oracle;DB_CLOSE_DELAY=-1", info);
		synchronized (s_setFilled) {
			if (!s_setFilled.contains(strDb)) {
				try (Reader script = openScript()) {
					RunScript.execute(conn, script);
				} catch (SQLException e) {
					conn.close();
					throw e;
				} catch (Exception e) {
					conn.close();
					throw new SQLException("Repository script: " + e, e);
				}
				s_setFilled.add(strDb);
			}
		}
		return conn;
	}

	private static Reader openScript() throws Exception {
		String strScript = System.getProperty(SCRIPT_SETTING, DEFAULT_SCRIPT);
		InputStream in = new File(strScript).isFile() ? new FileInputStream(strScript)
				: OracleStandInDriver.class.getClassLoader().getResourceAsStream(strScript);
		if (in == null)
			throw new SQLException("Repository script not found: " + strScript + " (setting " + SCRIPT_SETTING + ")");
		return new InputStreamReader(in, StandardCharsets.UTF_8);
	}

	@Override
	public boolean acceptsURL(String strUrl) {
		return strUrl != null && strUrl.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String strUrl, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
