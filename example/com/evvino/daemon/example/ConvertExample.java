/*
 * Runs one conversion from the command line and prints the DocumentConverter call's boolean
 * result; the first argument picks the call.
 */
package com.evvino.daemon.example;

import com.evvino.daemon.client.DocumentConverter;

/**
 * 示例：pdf|txt|image SOURCE TARGET [PAGE]，打印转换是否成功
 *
 * 服务模式与地址以 -Daeolus.document.converter.service.mode 与 -Daeolus.document.converter.service.url 设置
 */
public class ConvertExample {

    public static void main(String[] args) {
        boolean success;
        switch (args[0]) {
            case "pdf":
                success = DocumentConverter.toPdf(args[1], args[2]);
                break;
            case "txt":
                success = DocumentConverter.toTxt(args[1], args[2]);
                break;
            default:
                // Any first argument other than pdf or txt lands here. A missing or non-numeric
                // fourth argument makes parseInt throw before any conversion.
                success = DocumentConverter.toImage(args[1], args[2], Integer.parseInt(args[3]));
        }
        System.out.println(success);
    }
}
