/*
 * Generates MyBatis-Plus source files from table metadata: for each table it writes an entity
 * class, a mapper interface and a service class into three subpackages under a base package.
 * Subclasses supply the tables through getTables and, where a table has no field list yet, its
 * columns through getFields. processField, processTableName and getFieldType help them turn raw
 * column data into FieldInfo objects and names. Every start overload ends in the six-argument one,
 * which stores the override flag, fetches the tables and hands them to genFiles. genFiles creates
 * the directories and calls the three writers per table; each writer gets a writer from createFile
 * and skips its file when that is null.
 */
package cn.zaltaren.mybatisGen.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public abstract class AbsctactGenerator {
    /**
     * Set by every call of the six-argument start and read by createFile; when false, existing
     * generated files are left untouched.
     */
    private boolean override = true;

    /**
     * Returning null stops start with a message before anything is written; an empty list still
     * makes genFiles create the three directories but writes no files.
     */
    protected abstract List<TableInfo> getTables() throws SQLException;

    /**
     * Called from writeModelFile only for tables whose fields list is still null, with the table's
     * original name as argument.
     */
    protected abstract List<FieldInfo> getFields(String tableName) throws SQLException;

    /**
     * 获取调用者的包名（取调用栈中最外层的非本类调用者）
     * @return 包名
     */
    private static String getCallerPkg(){
        String pkgName = "";
        // getStackTrace lists frames from the innermost call outward, so the loop ends on the
        // outermost caller.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Every frame outside this class overwrites pkgName, so the package of the outermost
        // frame wins. If every frame belongs to this class, the result is "".
        for(int i = 0;i<stack.length;i++){
            StackTraceElement ste = stack[i];
            //去除本类的调用
            if(ste.getClassName().equals(AbsctactGenerator.class.getName())){
                continue;
            }
            try {
                pkgName = Class.forName(ste.getClassName()).getPackage().getName();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return pkgName;
    }

    /**
     * @param sourceDir     源文件目录
     */
    public void start(String sourceDir){
        // The package comes from the call stack, so the generated subpackages sit under the
        // package of the outermost class on the stack; overwriting is on.
        start(sourceDir,getCallerPkg(),true);
    }
    /**
     * @param sourceDir     源文件目录
     * @param override      是否覆盖
     */
    public void start(String sourceDir,boolean override){
        start(sourceDir,getCallerPkg(),override);
    }

    /**
     * Fixes the subpackage names, so package pkg gives pkg.model, pkg.mapper and pkg.service.
     */
    public void start(String sourceDir,String pkgName,boolean override)    {
        start(sourceDir,pkgName,"model","mapper","service",override);
    }

    public void start(String sourceDir,String pkgName,String model,String mapper,String service,boolean override){
        // Stored before the sourceDir check, so even a call that returns early changes the setting
        // for later writes.
        this.override = override;
        System.err.println(sourceDir);
        System.err.println(pkgName);
        // A null, empty or blank sourceDir stops here, before getTables is called.
        if(sourceDir == null || "".equals(sourceDir.trim())){
            System.err.println("源文件目录不能为空");
            return;
        }
        // Dots on standard output mark progress: one per stage here and one before each of the
        // three files per table in genFiles.
        System.out.print(".");
        try {
            List<TableInfo> tables = getTables();
            if(tables == null){
                System.err.println("没有需要处理的表");
                return;
            }
            System.out.print(".");
            genFiles(tables,sourceDir,pkgName,model,mapper,service);
            System.out.print(".");
        } catch (SQLException | IOException e) {
            e.printStackTrace();
        }
        // The banner goes to standard error and lists the library dependencies the generated code
        // relies on.
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n=================完成了=================================");
        buffer.append("\n本工具创建的实体、Mapper、Service基于MyBatis-Plus，请自觉引入。");
        buffer.append("\n<dependency>");
        buffer.append("\n    <groupId>com.baomidou</groupId>");
        buffer.append("\n    <artifactId>mybatis-plus-boot-starter</artifactId>");
        buffer.append("\n    <version>3.1.0</version>");
        buffer.append("\n</dependency>");
        buffer.append("\n或者:");
        buffer.append("\n<dependency>");
        buffer.append("\n    <groupId>com.baomidou</groupId>");
        buffer.append("\n    <artifactId>mybatis-plus</artifactId>");
        buffer.append("\n    <version>3.1.0</version>");
        buffer.append("\n</dependency>");
        buffer.append("\n同时还使用了lombok，也请自觉引入。");
        buffer.append("\n<dependency>");
        buffer.append("\n    <groupId>org.projectlombok</groupId>");
        buffer.append("\n    <artifactId>lombok</artifactId>");
        buffer.append("\n    <optional>true</optional>");
        buffer.append("\n    <version>1.18.6</version>");
        buffer.append("\n</dependency>");
        buffer.append("\n========================dev@generator.example====2019-04-02===\n");
        System.err.println(buffer.toString());
    }

    /**
     * 表
     */
    public class TableInfo {
        public String entityName;// 类名，仅在表名有下滑线的时候特殊处理
        public String orinName;// 原始表名
        public String desc;// 表描述
        /**
         * May be left null by getTables; writeModelFile then fills it through getFields.
         */
        public List<FieldInfo> fields; // 字段列表
    }

    /**
     * 字段
     */
    public class FieldInfo {
        /**
         * Already camel case when built by processField; writeModelFile passes it through
         * processFieldName again, which leaves a name such as userName unchanged.
         */
        public String name; // 名字，下滑线处理
        public String orinName;// 原始的字段名
        /**
         * Rendered with getCanonicalName in the entity, so it must be set for every field of a
         * table that is written.
         */
        public Class<?> clazz; // 类型
        public boolean isKey = false; // 是否主键
        public String desc; // 字段描述
    }

    // 生文件
    private void genFiles(List<TableInfo> tables,String sourceDir,String pkgName,String model,String mapper,String service) throws IOException {

        // 输出目录：当前工作目录 + 源文件目录 + 包路径
        String path = new File("").getCanonicalPath();
        // The parts are joined with no separator, so sourceDir needs a leading and a trailing
        // slash: "/src/main/java/" with package "cn.zaltaren.demo" gives
        // "<cwd>/src/main/java/cn/zaltaren/demo".
        String where = path + sourceDir + pkgName.replaceAll("\\.", "/");
        // The three output directories are siblings under the package directory and are created up
        // front, including missing parents, even when no table is written.
        String modelPath = where + "/"+model;
        String mapperPath = where + "/"+mapper;
        String servicePath = where + "/"+service;
        createDir(modelPath);
        createDir(mapperPath);
        createDir(servicePath);
        // Files are written in the order model, mapper, service. An IOException for one table is
        // printed and the loop moves on to the next table.
        tables.forEach(table -> {
            try {
                System.out.print(".");
                writeModelFile(modelPath, pkgName,model, table);
                System.out.print(".");
                writeMapperFile(mapperPath, pkgName,model, mapper, table);
                System.out.print(".");
                writeServiceFile(servicePath, pkgName,model,mapper, service, table);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    // 创数据库操作对象
    private void writeServiceFile(String where, String pkgName,String model,String mapper,String service, TableInfo table) throws IOException {
        // The file name matches the public class written into it, entityName plus Service.
        FileWriter writer = createFile(where + "/" + table.entityName + "Service.java");

        // 不允许覆盖现有文件
        if (writer == null) return;
        StringBuffer buffer = new StringBuffer();

        buffer.append("package " + pkgName + "."+service+";\n\n");
        buffer.append("import org.springframework.stereotype.Service;\n");
        buffer.append("import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;\n\n");

        buffer.append("import " + pkgName + "."+model+"." + table.entityName + ";\n");
        buffer.append("import " + pkgName + "."+mapper+"." + table.entityName + "Mapper;\n\n");
        
        writeAuthor(buffer, table.desc + " Service");

        buffer.append("@Service\n");
        // The service extends ServiceImpl typed on the mapper and entity generated for the same
        // table, so the imports above must name the same model and mapper subpackages that
        // genFiles used for the directories.
        buffer.append("public class "+ table.entityName + "Service extends ServiceImpl<"+table.entityName+"Mapper, "+table.entityName+"> {\n\n");

        buffer.append("}\n");
        writer.write(buffer.toString());
        writer.flush();
        writer.close();
    }

    // 创数据库操作对象
    private void writeMapperFile(String where, String pkgName,String model, String mapper, TableInfo table) throws IOException {
        FileWriter writer = createFile(where + "/" + table.entityName + "Mapper.java");

        // 不允许覆盖现有文件
        if (writer == null) return;
        StringBuffer buffer = new StringBuffer();
        buffer.append("package " + pkgName + "."+mapper+";\n\n");
        buffer.append("import com.baomidou.mybatisplus.core.mapper.BaseMapper;\n");
        buffer.append("import " + pkgName + "."+model+"." + table.entityName + ";\n\n");

        writeAuthor(buffer, table.desc + " Mapper");
        // The mapper body is empty; its methods come from BaseMapper typed on the entity.
        buffer.append("public interface "+ table.entityName+ "Mapper extends BaseMapper<"+table.entityName+"> {\n\n");

        buffer.append("}\n");
        writer.write(buffer.toString());
        writer.flush();
        writer.close();
    }

    // 创建实体模型
    private void writeModelFile(String where, String pkgName,String model, TableInfo table) throws IOException {
        FileWriter writer = createFile(where + "/" + table.entityName + ".java");

        // 不允许覆盖现有文件
        if (writer == null) return;
        StringBuffer buffer = new StringBuffer();

        buffer.append("package " + pkgName + "."+model+";\n\n");
        buffer.append("import java.io.Serializable;\n\n");
        buffer.append("import com.baomidou.mybatisplus.annotation.IdType;\n");
        buffer.append("import com.baomidou.mybatisplus.annotation.TableField;\n");
        buffer.append("import com.baomidou.mybatisplus.annotation.TableId;\n");
        buffer.append("import com.baomidou.mybatisplus.annotation.TableName;\n\n");
        buffer.append("import lombok.Data;\n\n");

        writeAuthor(buffer, table.desc + " 实体");

        buffer.append("@Data\n");
        // The table is mapped by its original name, while the class itself uses entityName.
        buffer.append("@TableName(\""+ table.orinName+ "\")\n");
        buffer.append("public class " + table.entityName + " implements Serializable{\n");
        // A fresh random value on each run, so regenerating an entity changes its
        // serialVersionUID.
        buffer.append("\tprivate static final long serialVersionUID = "+ThreadLocalRandom.current().nextLong()+"l;\n");
        // getFields is called only when the table has no field list yet. A SQLException is
        // printed and the list stays null.
        if(table.fields == null){
            try {
                table.fields = getFields(table.orinName);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
        if (table.fields != null) {
            table.fields.forEach(field -> {
                // A key field gets @TableId in addition to the @TableField below.
                if(field.isKey) buffer.append("\t@TableId(type=IdType.AUTO)\n");
                // The column name is wrapped in backticks inside the annotation value, so
                // user_name becomes `user_name`.
                buffer.append("\t@TableField(\"`"+field.orinName+"`\")\n");
                String desc = "";
                // A null or blank description adds nothing; otherwise it becomes a line comment
                // after the semicolon.
                if(null == field.desc || "".equals(field.desc.trim())){
                    
                }else{
                    desc = "\t//"+field.desc;
                }
                // getCanonicalName gives source names such as java.math.BigDecimal and byte[], so the
                // entity needs no imports for field types.
                buffer.append("\tprivate " + field.clazz.getCanonicalName()+ "\t" + processFieldName(field.name) + ";"+desc+"\n");
            });
        }else{
            // The entity is still written, with only serialVersionUID in its body.
            System.err.println(table.orinName+" 没有字段");
        }
        buffer.append("}");

        writer.write(buffer.toString());
        writer.flush();
        writer.close();
    }

    // 创建文件，有同名文件时，根据设置覆盖或不覆盖
    private FileWriter createFile(String fileName) throws IOException {
        // Returns null only when override is false and the file exists; each writer checks for
        // that and skips its file.
        File file = new File(fileName);
        FileWriter writer = null;

        if (override || !file.exists()) {
            if(file.exists() && override) {
                // With override on, the old file is removed before FileWriter creates it again
                // empty.
                file.delete();
            }
            writer = new FileWriter(file);
        }

        return writer;
    }

    // 写入类注释
    private void writeAuthor(StringBuffer buffer, String name) throws IOException {
        buffer.append("/**\n");
        buffer.append("* " + name + "\n*\n");
        buffer.append("* 生成器创建 by dev@generator.example\n");
        // The timestamp is taken per call, so the three files of one table can carry different
        // times.
        buffer.append("* @date " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n");
        buffer.append("*/\n");
    }

    // 创建目录
    private void createDir(String path) {
        File file = new File(path);
        if (!file.exists()) file.mkdirs();
    }

    /**
     * Subclasses call this per column: the type string goes through getFieldType, the name is
     * converted to camel case, and isKey is true only when key equals PRI exactly, so null or
     * lowercase keys give false.
     */
    protected FieldInfo processField(String fieldName, String type, String key, String comment) {
        FieldInfo fieldInfo = new FieldInfo();
        fieldInfo.clazz = getFieldType(type);
        fieldInfo.desc = comment;
        fieldInfo.isKey = "PRI".equals(key);
        fieldInfo.name = processFieldName(fieldName);
        fieldInfo.orinName = fieldName;
        return fieldInfo;
    }

    // 处理下划线，转成驼峰
    private String processFieldName(String fieldName) {
        // Example: user_name splits into user and name, giving user plus Name, so userName; a name
        // without underscores only has its first letter lowered, so Name becomes name.
        String[] split = fieldName.split("_");
        if(split.length > 1) {
            fieldName = "";
            for(int i=0; i<split.length; i++) {
                fieldName += i==0 ? toLowCap(split[i]) : toUpCap(split[i]);
            }
        }
        return toLowCap(fieldName);
    }
    /**
     * Same splitting as processFieldName, but every part is capitalised: sys_user gives SysUser
     * and user gives User.
     */
    protected String processTableName(String tableName) {
        String[] split = tableName.split("_");
        if(split.length > 1) {
            tableName = "";
            for(int i=0; i<split.length; i++) {
                tableName += toUpCap(split[i]);
            }
        }
        return toUpCap(tableName);
    }


    // Java首字母小写转换
    private String toLowCap(String fieldName) {
        byte[] bytes = fieldName.getBytes();
        // Adds 32 when the first byte is below 'a', so 'N' becomes 'n'. The input must start with
        // an ASCII letter; an empty part, as from "_id" or "a__b", is returned as it is.
        if(fieldName.isEmpty()) return fieldName;
        bytes[0] += bytes[0] < 'a' ? ' ' : 0;
        return new String(bytes);
    }

    // 首字母大写转换
    private String toUpCap(String fieldName) {
        byte[] bytes = fieldName.getBytes();
        // Subtracts 32 when the first byte is 'a' or above, so 'n' becomes 'N'. An empty part is
        // returned as it is.
        if(fieldName.isEmpty()) return fieldName;
        bytes[0] -= bytes[0] >= 'a' ? ' ' : 0;
        return new String(bytes);
    }

    // 获取字段类型
    protected Class<?> getFieldType(String type) {
        // Default when no branch below matches.
        Class<?> clazz = String.class;

        // Matching is by lowercase substring and the first branch wins: "BIGINT" gives Long, "INT"
        // gives Integer, "DATETIME" gives Date, and "DECIMAL(10,2)" gives BigDecimal. Unmatched
        // types such as varchar stay String.
        type = type.toLowerCase();

        if (type.contains("bigint")) {
            clazz = Long.class;
        } else if (type.contains("int") || type.contains("bit") || type.contains("bool")) {
            clazz = Integer.class;
        } else if (type.contains("datetime") || type.contains("time") || type.contains("date") || type.contains("year")) {
            clazz = Date.class;
        } else if (type.contains("float")) {
            clazz = Float.class;
        } else if(type.contains("decimal")){
            clazz = BigDecimal.class;
        } else if(type.contains("double")){
        	clazz = Double.class;
        } else if(type.contains("blob")){
        	clazz = byte[].class;
        }

        return clazz; // 默认按字符串处理
    }

}
