// Stand-in for Oracle JDBC's OracleConnection; here just a java.sql.Connection (see OracleDriver).
package oracle.jdbc.driver;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
