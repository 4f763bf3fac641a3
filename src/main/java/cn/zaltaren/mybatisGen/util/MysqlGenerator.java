/*
 * Supplies table and column metadata to the inherited generation flow by querying
 * information_schema for the schema that the connection URL selects, through DATABASE(). getTables
 * lists the tables in name order and derives each entity name with processTableName. getFields
 * returns one table's columns in ordinal order, and processField turns each column into a
 * FieldInfo. Each method opens its own connection with the stored credentials and closes it before
 * it returns, so no connection is held between calls.
 */
package cn.zaltaren.mybatisGen.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * MySQL/MariaDB 生成器，读取 URL 所指数据库的表和字段
 */
public class MysqlGenerator extends AbsctactGenerator {
    private String url;
    private String user;
    private String password;

    public MysqlGenerator(String url,String user,String password){
        this.url = url;
        this.user = user;
        this.password = password;
    }

    // 获取当前库的所有表，字段由 writeModelFile 通过 getFields 加载
    @Override
    protected List<TableInfo> getTables() throws SQLException {
        List<TableInfo> tables = new ArrayList<>();
        // If the URL names no database, DATABASE() is NULL, the comparison never matches, and the
        // list comes back empty.
        String sql = "SELECT TABLE_NAME, TABLE_COMMENT FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() ORDER BY TABLE_NAME";
        try (Connection conn = DriverManager.getConnection(url, user, password);
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                TableInfo table = new TableInfo();
                table.orinName = rs.getString(1);
                table.entityName = processTableName(table.orinName);
                table.desc = rs.getString(2);
                tables.add(table);
            }
        }
        return tables;
    }

    // 获取表的字段，按字段顺序
    @Override
    protected List<FieldInfo> getFields(String tableName) throws SQLException {
        List<FieldInfo> fields = new ArrayList<>();
        String sql = "SELECT COLUMN_NAME, COLUMN_TYPE, COLUMN_KEY, COLUMN_COMMENT FROM information_schema.COLUMNS"
                + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
        try (Connection conn = DriverManager.getConnection(url, user, password);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // The table name is bound as a parameter instead of being concatenated, so quotes in a
            // name cannot alter the SQL.
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    fields.add(processField(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
                }
            }
        }
        return fields;
    }
}
