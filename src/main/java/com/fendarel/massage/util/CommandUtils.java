package com.fendarel.massage.util;

/**
 * Joins head, then each byte of msg in the default charset as two uppercase hex digits, then v and
 * crc verbatim; for example, msg "A" adds "41".
 */
public class CommandUtils {
    /**
     * 获取指令
     */
    public String getCommand(String head, String msg, String v, String crc) {
        StringBuilder command = new StringBuilder(head);
        for (byte b : msg.getBytes()) {
            command.append(String.format("%02X", b & 0xFF));
        }
        return command.append(v).append(crc).toString();
    }
}
