// Stand-in for Oracle JDBC's OraclePreparedStatement: a PreparedStatement with setFormOfUse.
package oracle.jdbc;

import java.sql.PreparedStatement;

public interface OraclePreparedStatement extends PreparedStatement {

    short FORM_NCHAR = 2;

    /** Marks a parameter as national character data; H2 stores Unicode anyway, so no-op there. */
    void setFormOfUse(int parameterIndex, short formOfUse);
}
