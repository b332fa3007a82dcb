/*
 * Declares the Java side of the native library "jnilib", which the class loads once when it is
 * initialized. There are two kinds of entry point. Instance natives take the hearing-aid side as
 * an int flag (1 for left, 0 otherwise), and static HF-prefixed natives take a String binData
 * instead. An instance caches its side as both a boolean and an int. The inner UI and Program
 * classes are plain field holders for device-wide ranges and per-program settings. HFSetDir is the
 * only method with a Java body, and it forwards to the native HFKrSetRootDir.
 */
package com.galvefen.ear_magic;

import java.util.List;

public class NDKHelper
{

	public UI ui;
	
	private  List<byte[]> pushQueue;

	private   boolean isLeft;
	
	public  boolean resetting;
	
	/**
	 * Int copy of isLeft (1 for left, 0 for right), set in the constructor so it can be passed
	 * straight to the instance natives that expect an int side flag.
	 */
	private int isLeftInt;
	static {
		// Runs once during class initialization, before any instance or static native method can
		// be called. If the library cannot be found, class initialization fails with
		// UnsatisfiedLinkError and every method here becomes unusable.
		System.loadLibrary("jnilib");
	} 
	
	/**
	 * Non-static inner class, so creating one needs an enclosing NDKHelper instance. It holds
	 * device-wide limits and the current program, plus an array of Program entries.
	 */
	public  class UI
	{
		int programCount;
		byte[] volume_max;
		byte[] volume_min;
		int enr_max;
		int epd_max;
		int frequent_max;
		int frequent_min;
		int current_program;
		
		
		byte[] manufactur_id;
		
		Program[] program;

	}
	
	/**
	 * Non-static inner class holding one program's index, volume, noise and frequency levels, and
	 * its fine-gain bytes.
	 */
	public  class Program
	{
		int program_index;
		int current_volume;
		int enr_level;
		int low_frequent;
		int mid_hight_frequent;
		int mid_low_frequent;
		int epd_level;
		int hight_frequent;
		
		byte[] fine_gain;

	}
	
	/**
	 * Static wrapper that returns the status code from HFKrSetRootDir unchanged. It needs no
	 * instance, unlike krSetRootDir.
	 */
	public static int HFSetDir(String rootDir) {
		return HFKrSetRootDir(rootDir);
	}
	
	/**
	 * The instance natives take the side as an explicit int argument, so callers normally pass
	 * this object's isLeftInt. The int results are status codes whose meaning is defined by the
	 * native library.
	 */
	public native int connectParse(byte[] indata, int leftInt);
	
	public native int parseNotify(byte[] indata, int leftInt);
	
	public native int startHearTest(int leftInt);
	
	public native int stopHearTest(int leftInt);
	
	public native int autoFit(int hearLevelType,int hearLevel,int leftVolume,int leftCurrentProgram,int rightVolume,int rightCurrentProgram);
	
	public native int profileParse(byte[] indata, int leftInt);
	
	public native int krSetRootDir(String rootDir);
	
	public native int profileRead(int leftInt);
	
	public native int fineTune(int isLeftInt,int prgChange,int prgIndex,int fineGainChange,int index,int fineGain);
	
	public native int setVolume(int setPrgChange,int prgIndex);
	
	public native int setMute(int setPrgChange,int isMute);
	
	public native int setSpeechEnhancement(int setPrgChange,int prgIndex);
	
	public native int setNoiseReduction(int setPrgChange,int nr);
	public native String getDeviceName(String binData);
	public native int initLib(int isLeftInt);
	public native byte[] getQueueData(int isLeftInt,int isControlMsg);
	public native int getQueueSize(int isLeftInt);
	public native byte[] xorData(byte[] data);
	public native String dumpDevice(int isLeftInt);
	public native int recover(int isLeftInt);
	public native int resetDevice(String rootDir, int supportProfileType);
	public native int hearTest(int leftX,int leftY,int rightX,int rightY);
	
	public native int leftToRight(int isLeftInt);
	
	/**
	 * The static natives identify the device by the binData string instead of a side flag, so they
	 * can be called without creating an NDKHelper.
	 */
	public static native int HFReset(String binData, String manufacturerId);
	
	public static native int HFNoticeCurrentProgram(String binData, int programIndex);
	
	public static native int HFKrSetRootDir(String rootDir);
	
	public static native int HFGetQueueSize(String binData);
	
	public static native int HFKGetQueueSize(String binData);
	
	public static native byte[] HFGetQueueData(String binData, int index);
	
	public static native int HFProfileRead(String binData);
	
	public static native int HFProfileParse(String binData, byte[]  indata );
	
	public static native int HFGetConnStepPackageSize(String binData);
	
	public static native int HFFreeDevice(String binData);
	
	public static native int HFParseBLENotify(String binData, byte[] indata);
	
	public static native String HFKrGetDeviceName(String binData);
	
	public static native String HFDumpDevice(String binData);
	
	public static native int HFConnectParse(String binData, byte[]  indata);
	
	public static native int HFAllocateDevice(String binData);
	
	public static native int HFTuneActive(String binData);
	
	public static native int HFTune(String binData,int freq,int level,int duration);
	
	public static native int HFAutoFit(String binData,  int leftVolume, int leftCurrentProgram, int rightVolume,  int rightCurrentProgram, int hearLevelType, int hearLevel);
	
	public static native int HFAutoFitCustom(String binData,  int leftVolume, int leftCurrentProgram, int rightVolume,  int rightCurrentProgram, int hearLevelType, int hearLevel, int modeIndex, int maxNChannel, int pdModeIndex, int pdMaxLevel);
	
	/**
	 * The point list is passed as an int array together with a separate size argument, so size is
	 * given independently of xy.length.
	 */
	public static native int HFAutoFitN(String binData,  int[] xy, int size);

	public static native int HFAutoFitAllN(String binData,  int[] xy, int size);
	
	public static native int HFAutoFitAll(String binData,  int leftVolume, int leftCurrentProgram, int rightVolume,  int rightCurrentProgram, int hearLevelType, int hearLevel);
	
	public static native int HFAutoFitCustomAll(String binData,  int leftVolume, int leftCurrentProgram, int rightVolume,  int rightCurrentProgram, int hearLevelType, int hearLevel, int modeIndex, int maxNChannel, int pdModeIndex, int pdMaxLevel);
	
	public static native int HFDFBCAdjust(String binData,int EP);
	
	public static native int HFWNRAdjust(String binData,int EP);
	
	public static native int HFInputSourceAdjust(String binData,int EP);
	
	public static native int HFSetISS(String binData,int EP);
	public static native int HFSetWindLevel(String binData,int EP);
	
	public static native int HFSetMute(String binData,int isMute);
	
	public static native int HFSetVolume(String binData,int EP);
	
	public static native int HFSetTune(String binData,int EP1,int EP2,int EP3,int EP4,int EP5,int EP6,int EP7);
	
	public static native int HFSetCurrentProgramIndex(String binData,int EP);
	
	public static native int HFSwitchProgram(String binData,int EP);
	
	public static native int HFSetENR(String binData,int EP);
	
	/**
	 * This is the only setter whose level argument is a double, matching the double epdLevel in
	 * HFAlgorithmAdjust.
	 */
	public static native int HFSetEPD(String binData,double EP);
	
	public static native int HFTunePlayByIndex(String binData,int EP);
	
	public static native int HFAlertTunePlay(String binData);
	
	public static native int HFAlgorithmAdjust(String binData, int[] eq, int volume, int enrLevel, int windLevel,  double epdLevel,  int issLevel);
	
	public static native int HAEpdRRAdjust(String binData,int[]  arr,int[]  arr2,double EP);
	

	/**
	 * Stores the side in both forms. For example, new NDKHelper(true) gives isLeftInt 1. The
	 * fields ui, pushQueue and resetting are not set here, so they keep their defaults of null,
	 * null and false.
	 */
	public  NDKHelper(boolean isLeft){
		this.isLeft = isLeft;
		isLeftInt = isLeft ? 1:0;
	}
}
