// Stand-in for Oracle JDBC's OracleDriver: ignores the given url and connects to a local H2
// database in Oracle mode instead, named by the system property tiko.sync.url.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

import oracle.jdbc.OraclePreparedStatement;

public class OracleDriver {

    public static final String URL_PROPERTY = "tiko.sync.url";
    public static final String DEFAULT_URL = "jdbc:h2:mem:tikosync;MODE=Oracle;DB_CLOSE_DELAY=-1";
    /** Creates the server schema at every connect; appended to any url that has no INIT of its own. */
    public static final String INIT = ";INIT=RUNSCRIPT FROM 'classpath:net/pelvorio/tiko/sync_server.sql'";

    /**
     * Connects to the database named by tiko.sync.url (default DEFAULT_URL). The url and the
     * credentials passed in are never used. The H2 driver is called directly, because
     * DriverManager may not see it from Robolectric's class loader.
     */
    public OracleConnection connect(String url, Properties info) throws SQLException {
        String localUrl = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        if (!localUrl.toUpperCase().contains(";INIT=")) {
            localUrl += INIT;
        }
        Properties props = new Properties();
        props.put("user", "sa");
        props.put("password", "");
        Connection con = new org.h2.Driver().connect(localUrl, props);
        if (con == null) {
            throw new SQLException("Not an H2 url: " + localUrl);
        }
        return wrap(OracleConnection.class, con);
    }

    /** Wraps target in a proxy for type; statements it prepares come back as OraclePreparedStatement. */
    private static <T> T wrap(Class<T> type, Object target) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getName().equals("setFormOfUse")) {
                return null;
            }
            // Oracle's DATE keeps a java.sql.Date's time of day; H2 would cut it to midnight.
            if (method.getName().equals("setDate") && args[1] != null) {
                ((PreparedStatement) target).setTimestamp((Integer) args[0], new Timestamp(((java.util.Date) args[1]).getTime()));
                return null;
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof PreparedStatement && method.getName().equals("prepareStatement")) {
                return wrap(OraclePreparedStatement.class, result);
            }
            return result;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
