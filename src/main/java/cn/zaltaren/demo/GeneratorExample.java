/*
 * Entry point that hands four command-line arguments to a MysqlGenerator and starts generation.
 */
package cn.zaltaren.demo;

import cn.zaltaren.mybatisGen.util.MysqlGenerator;

/**
 * 示例：参数为 JDBC URL、用户名、密码、源文件目录；包名取本类的包 cn.zaltaren.demo
 */
public class GeneratorExample {
    public static void main(String[] args){
        new MysqlGenerator(args[0],args[1],args[2]).start(args[3]);
    }
}
