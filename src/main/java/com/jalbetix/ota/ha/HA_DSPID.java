/*
 * Splits a byte array into consecutive 3-byte groups and pads each with a trailing zero byte, then
 * either converts every padded group to an int through BitConverter.ToInt32 or returns the padded
 * 4-byte arrays.
 */
package com.jalbetix.ota.ha;

import com.jalbetix.connection.spp.BitConverter;

import java.util.ArrayList;
import java.util.List;

public class HA_DSPID {
    public static int[] convert_3bytes_to_int(byte[] source) throws Exception{
        System.out.println("convert_3bytes_to_int, source.length=" + source.length);
        List<Integer> result = new ArrayList<>();
        // A length that is not a multiple of three throws; an empty array passes and yields an
        // empty result. Six bytes give two values.
        if (source == null || source.length % 3 != 0){
            throw new Exception("data_length_error");
        }
        for (int i = 0; i < source.length; i += 3){
            byte[] bytes = new byte[]{source[i], source[i + 1], source[i + 2], 0};
            result.add(BitConverter.ToInt32(bytes, 0));
        }
        int[] result_value = new int[result.size()];
        for (int i = 0; i < result_value.length; i++){
            result_value[i] = result.get(i);
        }
        return result_value;
    }

    public static List<byte[]> convert_3bytes_to_4bytes(byte[] source) throws Exception{
        List<byte[]> result = new ArrayList<>();
        if (source == null || source.length % 3 != 0){
            throw new Exception("data_length_error");
        }
        for (int i = 0; i < source.length; i += 3){
            result.add(new byte[]{source[i], source[i + 1], source[i + 2], 0});
        }
        return result;
    }
}
