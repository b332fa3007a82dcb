/*
 * Checks, rewrites and trims the CRC fields of firmware images held as byte arrays. Each method
 * parses a header with AWDataReader, rewinds the stream, and hashes regions whose offsets and
 * lengths come from that header. A mismatch throws, and in update mode the new CRCs are written
 * into the array in place. Code images use CRC16, or a 16-bit CRC32 form when the format version
 * is 5, while data images use CRC16 over their body.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.enum_struct.fs_code_image_header_t;
import com.jalbetix.ota.enum_struct.img_header_data_t;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;
import com.jalbetix.ota.util.Crc32;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**镜像结构：截取镜像数据，校验或更新CRC*/
public class ImageStruct {
	/**
	 * Because the stream is rewound after parsing, the result is the header plus image_length
	 * bytes copied from offset 0, and any bytes after them are dropped.
	 */
	public static byte[] getImage(byte[] imageData) throws Exception {
		ByteArrayInputStream bis = new ByteArrayInputStream(imageData);
		AWDataReader r  = new AWDataReader(bis);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		img_header_data_t img = img_header_data_t.read(r);
		r._is.reset();
		byte[] bytes_header = r.ReadBytes(img.header_length());
		byte[] bytes_img_base_data = r.ReadBytes(img.image_length);
		bos.write(bytes_header);
		bos.write(bytes_img_base_data);
		return bos.toByteArray();
	}
	/**
	 * Verifies two code images that follow each other and returns the prefix that covers both.
	 */
	public static byte[] computeCRC_MCU_CODE(byte[] bytes_raw) throws Exception {
		ByteArrayInputStream bis_raw = new ByteArrayInputStream(bytes_raw);
		AWDataReader r  = new AWDataReader(bis_raw);
		fs_code_image_header_t support2 = read_code_image(r);
		System.out.println("fs_code_image_header_t_2nd,uuid=" + support2.getUUID());	
		
		int get_len = support2.getLength();
		// The second image starts on a 16-byte boundary measured from getLengthB, e.g. a remainder
		// of 4 adds 12 bytes of padding.
		if(support2.getLengthB() % 16 > 0) {
			get_len += 16 - support2.getLengthB() % 16;
			System.out.println("2nd_boot_loader_padding16=" + support2.getLengthB() % 16);
		}
		// reset returns to the mark that the first read_code_image set at offset 0, so the skip
		// lands on the second header.
		r._is.reset();
		r._is.skip(get_len);
		fs_code_image_header_t _mcu = read_code_image(r);
		System.out.println("fs_code_image_header_t_mcu,uuid=" + _mcu.getUUID());
		get_len += _mcu.getLength();
		if(get_len > bytes_raw.length) {
			throw new Exception("image length error");
		}
		System.out.println("\t*********raw_len=" + bytes_raw.length);
		System.out.println("\t*********get_len=" + get_len);
		System.out.println("\t*********percent=" + Math.round(100.0 * get_len / bytes_raw.length) + "%");
		bis_raw = new ByteArrayInputStream(bytes_raw);
		byte[] bytes_img_code = new AWDataReader(bis_raw).ReadBytes(get_len);
		return bytes_img_code;
	}
	
	/**
	 * Marks the current position so the header can be parsed and then re-read; on success the
	 * stream is left just after the hashed image bytes.
	 */
	public static fs_code_image_header_t read_code_image(AWDataReader r) throws Exception {
		r._is.mark(0);
		fs_code_image_header_t image_code = fs_code_image_header_t.read(r, false);
		r._is.reset();
		//跳过header16个字节
		r._is.skip(16);
		//正式开始判断CRC;
		byte[] header_data = r.ReadBytes(image_code.getLengthC());
		
		// 计算header的CRC
		int crc = Crc16.ComputeCRC16(header_data);
		if (crc != image_code.getCRC1()) {
			throw new Exception("CRC Error");
		}
		// 计算img的CRC
		byte[] d = r.ReadBytes(image_code.getLengthB());
		crc = Crc16.ComputeCRC16(d);
		if (crc != image_code.getCRC2()) {
			throw new Exception("Image Encrypt CRC Error");
		}
		return image_code;
	}
	
	/** crc_ing_code */
	public static byte[] computeCRC_IMG_CODE(byte[] imgdata, boolean isUpdate) throws Exception {
		ByteArrayInputStream bis = new ByteArrayInputStream(imgdata);
		AWDataReader r  = new AWDataReader(bis);		
		fs_code_image_header_t image_code = fs_code_image_header_t.read(r, false);
		// Format version 5 selects the 16-bit CRC32 form for both regions, and any other version
		// uses CRC16.
		boolean isMCUCode = image_code.getFormatVersion() == 5;
		r._is.reset();
		//跳过header16个字节
		r._is.skip(16);
		// 先计算code的CRC
		int offset = image_code.getLengthC();
		// A front region above 1 MiB is refused before it is read.
		if(offset > 1048576)	// code > 1M
			throw new Exception("[error]image_offset");
		byte[] d = r.ReadBytes (offset);
		short crc_code = 0;
		if(isMCUCode) {
			crc_code = Crc32.crc32_LSB16(d);
		}else {
			crc_code = Crc16.ComputeCRC16(d) ;
		}
		// In update mode the stored front CRC is not checked, since it is rewritten below.
		if (!isUpdate && crc_code != image_code.getCRC1()) {
			throw new Exception("CRC Error");
		}
		// 计算img的CRC
		d = r.ReadBytes(image_code.getLengthB());
		
		short crc_img_base_data = 0;
		if(isMCUCode) {
			crc_img_base_data = Crc32.crc32_LSB16(d);
		}else {
			crc_img_base_data = Crc16.ComputeCRC16(d) ;
		}
		// The image CRC goes to bytes 46–47 before the front CRC is recomputed, because the front
		// region starts at offset 16 and covers those two bytes whenever it is longer than 30
		// bytes.
		if (isUpdate) {
			byte[] crc_new = BitConverter.GetBytes(crc_img_base_data);
			imgdata[46] = crc_new[0];
			imgdata[47] = crc_new[1];
		} else if (crc_img_base_data != image_code.getCRC2()) {
			throw new Exception("Image Encrypt CRC Error");
		}
		if(isUpdate) {
			//刷新code_front_crc
			bis = new ByteArrayInputStream(imgdata);
			r  = new AWDataReader(bis);
			// The header is parsed again from the updated array before the front region is re-read
			// and hashed.
			image_code = fs_code_image_header_t.read(r, false);
			r._is.reset();
			//跳过header16个字节
			r._is.skip(16);
			d = r.ReadBytes(image_code.getLengthC());
			
			crc_code = 0;
			if(isMCUCode) {
				crc_code = Crc32.crc32_LSB16(d);
			}else {
				crc_code = Crc16.ComputeCRC16(d) ;
			}
			byte[] code_front_crc_new = BitConverter.GetBytes(crc_code);
			System.out.println("code_front_crc_new=" + BitConverter.ToString(code_front_crc_new));
			imgdata[14] = code_front_crc_new[0];
			imgdata[15] = code_front_crc_new[1];
		}
		// The result is cut to getLength bytes, and the same array is returned when it is already
		// that long; in update mode the in-place writes land in the caller's array either way.
		int get_len = image_code.getLength();
		if(get_len > imgdata.length) {
			throw new Exception("image length error");
		}
		if(imgdata.length == get_len)
			return imgdata;
		else {
			byte[] bytes_img_code = new byte[get_len];
			System.arraycopy(imgdata, 0, bytes_img_code, 0, bytes_img_code.length);
			return bytes_img_code;
		}
	}
	/** crc_ing_data */
	public static void computeCRC_IMG_DATA(byte[] imgdata, boolean isUpdate) throws Exception {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(imgdata);
			img_header_data_t image_data = img_header_data_t.read(new AWDataReader(bis));
			
			// The CRC covers image_length + 8 bytes from offset 8, so the stored CRC at bytes 6–7
			// lies outside it and can be written without rehashing.
			byte[] d = new byte[image_data.image_length + 8];
			bis.reset();
			bis.skip(8);
			// A short read, e.g. an image_length running past the array end, fails rather than
			// hashing the zero-filled tail.
			if (bis.read(d) != d.length) {
				throw new Exception("read_crc_body_fail");
			}
			int crc = Crc16.ComputeCRC16(d);
			byte[] crc_old = BitConverter.GetBytes(image_data.crc16);
			byte[] crc_new = BitConverter.GetBytes((short) crc);
			System.out.println("crc_old=" + BitConverter.ToString(crc_old));
			System.out.println("crc_new=" + BitConverter.ToString(crc_new));
			if (isUpdate) {
				imgdata[6] = crc_new[0];
				imgdata[7] = crc_new[1];
			} else if (crc != image_data.crc16) {
				throw new Exception("CRC Error");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, a mismatch included, is rethrown as one exception whose message
			// starts with "CRC Error : ".
			throw new Exception("CRC Error : " + e.getMessage());
		}
	}
}
