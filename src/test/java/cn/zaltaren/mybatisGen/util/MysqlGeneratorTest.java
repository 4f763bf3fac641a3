/*
 * Integration tests that create real MySQL tables, run MysqlGenerator into a fresh directory under
 * target, and check the generated model, mapper and service sources by exact substrings. Each test
 * creates its own tables, and the AfterEach hook drops all three. The start overloads exercised
 * here take the package from the calling class, from an explicit argument, or from an explicit
 * package plus subpackage names.
 */
package cn.zaltaren.mybatisGen.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// 连接 setup-db.sh 创建的库，可用系统属性 db.url/db.user/db.password 或环境变量 DB_URL/DB_USER/DB_PASSWORD 覆盖
class MysqlGeneratorTest {
    static final String URL = setting("db.url", "DB_URL", "jdbc:mysql://127.0.0.1:3306/mybatis_gen");
    static final String USER = setting("db.user", "DB_USER", "gen");
    static final String PASSWORD = setting("db.password", "DB_PASSWORD", "gen");
    // 每次运行用新的输出目录，避免上次生成的文件让测试通过
    static final String OUT = "target/test-gen/" + System.currentTimeMillis() + "/";
    /**
     * JUnit creates a new test instance for each method, so each test gets its own generator.
     */
    MysqlGenerator generator = new MysqlGenerator(URL, USER, PASSWORD);

    /**
     * The system property wins, the environment value is only the fallback passed to getProperty,
     * and def applies when both are missing.
     */
    static String setting(String property, String env, String def){
        String value = System.getProperty(property, System.getenv(env));
        return value == null ? def : value;
    }

    static void sql(String... statements) throws Exception {
        try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORD);
             Statement st = conn.createStatement()) {
            // Statements run in order on one connection, so a later statement can rely on an
            // earlier one.
            for (String s : statements) st.execute(s);
        }
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @AfterEach
    void dropTables() throws Exception {
        // IF EXISTS lets this run after tests that created only some of these tables.
        sql("DROP TABLE IF EXISTS sys_order, shop, note");
    }

    @Test
    void writesSixFilesInCallersPackage() throws Exception {
        sql("CREATE TABLE sys_order(id BIGINT PRIMARY KEY COMMENT '编号', order_no VARCHAR(32) COMMENT '单号',"
                + " amount DECIMAL(10,2), created DATETIME, photo BLOB) COMMENT '订单'",
            "CREATE TABLE shop(shop_id INT PRIMARY KEY, name TEXT)");
        // 最外层的调用者是本测试包中的线程类，所以包名取 cn.zaltaren.mybatisGen.util
        Thread thread = new Thread(){
            // The slash is prepended here, but the reads below use OUT without it, so the files
            // are expected relative to the working directory.
            public void run(){ generator.start("/" + OUT + "caller/"); }
        };
        thread.start();
        // join makes the reads below wait until generation has finished.
        thread.join();
        String dir = OUT + "caller/cn/zaltaren/mybatisGen/util/";
        String order = read(dir + "model/SysOrder.java");
        assertTrue(order.startsWith("package cn.zaltaren.mybatisGen.util.model;"));
        assertTrue(order.contains("* 订单 实体"));
        assertTrue(order.contains("@TableName(\"sys_order\")\npublic class SysOrder implements Serializable{"));
        // The primary key gets @TableId with AUTO, the column name is backquoted in @TableField,
        // and the column comment follows the field as a line comment.
        assertTrue(order.contains("\t@TableId(type=IdType.AUTO)\n\t@TableField(\"`id`\")\n\tprivate java.lang.Long\tid;\t//编号\n"));
        assertTrue(order.contains("\t@TableField(\"`order_no`\")\n\tprivate java.lang.String\torderNo;\t//单号\n"));
        // DECIMAL maps to BigDecimal and DATETIME maps to Date, and a column without a comment
        // ends right after the semicolon.
        assertTrue(order.contains("\tprivate java.math.BigDecimal\tamount;\n\t@TableField(\"`created`\")\n\tprivate java.util.Date\tcreated;\n"));
        // BLOB maps to byte[], and the last field is followed directly by the closing brace.
        assertTrue(order.contains("\tprivate byte[]\tphoto;\n}"));
        String shop = read(dir + "model/Shop.java");
        // shop_id becomes shopId, because snake_case names are converted to camelCase, and INT
        // maps to Integer.
        assertTrue(shop.contains("@TableId(type=IdType.AUTO)\n\t@TableField(\"`shop_id`\")\n\tprivate java.lang.Integer\tshopId;\n"));
        assertTrue(read(dir + "mapper/SysOrderMapper.java").contains("package cn.zaltaren.mybatisGen.util.mapper;\n\n"
                + "import com.baomidou.mybatisplus.core.mapper.BaseMapper;\nimport cn.zaltaren.mybatisGen.util.model.SysOrder;"));
        assertTrue(read(dir + "mapper/ShopMapper.java").contains("public interface ShopMapper extends BaseMapper<Shop> {"));
        assertTrue(read(dir + "service/SysOrderService.java").contains("package cn.zaltaren.mybatisGen.util.service;"));
        assertTrue(read(dir + "service/ShopService.java").contains("@Service\npublic class ShopService extends ServiceImpl<ShopMapper, Shop> {"));
    }

    @Test
    void overrideFalseKeepsExistingFile() throws Exception {
        sql("CREATE TABLE note(id INT PRIMARY KEY)");
        String file = OUT + "override/com/acme/model/Note.java";
        // The first run creates Note.java. Replacing its text with a marker then shows whether the
        // second run, with override false, leaves the file alone and the third run, with true,
        // regenerates it.
        generator.start("/" + OUT + "override/", "com.acme", false);
        Files.write(Paths.get(file), "kept".getBytes(StandardCharsets.UTF_8));
        generator.start("/" + OUT + "override/", "com.acme", false);
        assertEquals("kept", read(file));
        generator.start("/" + OUT + "override/", "com.acme", true);
        assertTrue(read(file).contains("public class Note implements Serializable{"));
    }

    @Test
    void customPackageAndDirectoryNames() throws Exception {
        sql("CREATE TABLE note(id INT PRIMARY KEY)");
        // Each subpackage name becomes both a package segment and a directory under com/acme/shop.
        generator.start("/" + OUT + "custom/", "com.acme.shop", "entity", "dao", "biz", true);
        String dir = OUT + "custom/com/acme/shop/";
        assertTrue(read(dir + "entity/Note.java").startsWith("package com.acme.shop.entity;"));
        assertTrue(read(dir + "dao/NoteMapper.java").contains("package com.acme.shop.dao;\n\n"
                + "import com.baomidou.mybatisplus.core.mapper.BaseMapper;\nimport com.acme.shop.entity.Note;"));
        assertTrue(read(dir + "biz/NoteService.java").contains("package com.acme.shop.biz;\n\n"));
        assertTrue(read(dir + "biz/NoteService.java").contains("import com.acme.shop.entity.Note;\nimport com.acme.shop.dao.NoteMapper;"));
    }

    @Test
    void blankSourceDirWritesNothing() throws Exception {
        sql("CREATE TABLE note(id INT PRIMARY KEY)");
        generator.start(" ", "blankdir", true);
        // 没有这个检查时会写到 <cwd> blankdir
        assertFalse(new File(new File("").getCanonicalPath() + " blankdir").exists());
    }

    @Test
    void fieldTypeRules() {
        // Matching ignores case and length suffixes, and tinyint(1) and bit(1) give Integer, not
        // Boolean.
        assertEquals(Long.class, generator.getFieldType("BIGINT(20)"));
        assertEquals(Integer.class, generator.getFieldType("tinyint(1)"));
        assertEquals(Integer.class, generator.getFieldType("bit(1)"));
        // timestamp and year map to Date, the same as DATETIME in the table test.
        assertEquals(Date.class, generator.getFieldType("timestamp"));
        assertEquals(Date.class, generator.getFieldType("year(4)"));
        assertEquals(Float.class, generator.getFieldType("float"));
        assertEquals(BigDecimal.class, generator.getFieldType("decimal(10,2)"));
        assertEquals(Double.class, generator.getFieldType("double"));
        // longblob maps to byte[], like BLOB, and varchar maps to String.
        assertEquals(byte[].class, generator.getFieldType("longblob"));
        assertEquals(String.class, generator.getFieldType("varchar(40)"));
    }
}
