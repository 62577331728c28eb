/*
 * Reads a whole-number cell after stripping surrounding whitespace; anything unparseable,
 * including values beyond int range, gives -1.
 */
package Taltara;

/**
 * 把表格单元格或 JSON 字符串里写的整数读出来（支持全角数字），读不出时返回 -1。
 */
public class NumberParser {
    public static int parse(String text) {
        try {
            return Integer.parseInt(text.strip());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
