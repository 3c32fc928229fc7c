/*
 * Holds the Bluetooth LE primary service UUID and an array of four characteristic UUIDs as shared
 * interface constants. The four characteristics share one base and differ only in their final two
 * digits.
 */
package com.fendarel.massage.util;

import java.util.UUID;

public interface BleUUIDS {

    //主要服务
    UUID SM_PRIMARY_SERVICE = UUID.fromString("0000feea-0000-1000-8000-00805f9b33fb");
    /**
     * 主要属性
     */
    UUID[] SM_CHARACTERS = {UUID.fromString("d44bc439-abfd-45a2-b575-925416129800"), UUID.fromString("d44bc439-abfd-45a2-b575-925416129801"),UUID
            .fromString("d44bc439-abfd-45a2-b575-925416129802"),UUID.fromString("d44bc439-abfd-45a2-b575-925416129803")};
}
