/*
 * Defines the listener through which BLE device events reach the app. Four methods are abstract
 * and must be implemented: onStream, onCommandFailed, onBlePrepared and onBleFailed. Every other
 * method is an empty hook that a subclass overrides only for the replies it needs, such as
 * pairing, recording, storage, battery and device identity. The class holds no state and calls
 * nothing itself.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.data.ErrorType;
import com.pelbedex.ble.data.PelbeDexOpusFormat;

public abstract class PelbeDexBleCallback {

    /**
     * 返回配对结果
     * @param success
     */
    public void onPair(boolean success){}

    /**
     * 返回取消配对结果
     * @param success
     */
    public void onUnpair(boolean success){}

    /**
     * 音频流数据
     */
    public abstract void onStream(byte[] data, int index, int length);


    /**
     * 命令失败的回调
     */
    public abstract void onCommandFailed(String cmd);

    /**
     * 回复获取蓝牙名称
     */
    public void onBluetoothName(boolean success, String name){}

    /**
     * 回复获取耳机BLE名称
     * @param success
     */
    public void onBleName(boolean success, String name){}

    public void onRecord(int status, int mode, int sampleRate, int channel, int recordMode, int recordTime){}

    /**
     * Passes a PelbeDexOpusFormat instead of the separate sampleRate and channel values that
     * onRecord takes. That object also carries frame and packet sizes.
     */
    public void onRecordExtended(int status, int mode, PelbeDexOpusFormat opusFormat, int recordMode, int recordTime, int sn, String fileName){}

    public void onRecordWithSN(int status, int mode, int sampleRate, int channel, int recordMode, int recordTime, int sn, String fileName){}

    public void onPlay(int state){}

    public void onCall(int state, String address){}

    public void onButton(int button, int action){}

    /**
     * BLE准备就绪
     */
    public abstract void onBlePrepared();
    /**
     * BLE连接失败
     */
    public abstract void onBleFailed(ErrorType error);

    public void onBound(boolean success, boolean bound){}

    public void onUnbound(boolean success){}

    public void onSetVolume(int level){}

    /**
     * onDeviceStorage and onFormatStorage each have two overloads with different parameters.
     * Overriding one form does not catch calls made to the other, so a subclass must override the
     * form that is actually invoked.
     */
    public void onDeviceStorage(long totalSpace, long freeSpace){}
    public void onFormatStorage(boolean success, long totalSpace, long freeSpace){}

    public void onDeviceStorage(long innerTotal, long innerFree, long outerTotal, long outerFree){}
    public void onFormatStorage(boolean success, long capacity, long internal, boolean hasExternal, long external, long space){}

    public void onDeviceRecord(int status, int mode, int aiMode){}

    public void onRecordMark(int status, int sn, String fileName, int index, int offsetTime, int source){}

    public void onFlashNote(int status, int sn, String fileName, PelbeDexOpusFormat opusFormat){}

    public void onEDR(int visible, String address, String name){}

    public void onQueryVersion(String hardwareVersion, String firmwareVersion){}

    public void onOffTime(boolean success, int minutes){}

    public void onMicGain(boolean success, int channelGroup, int mainLeft, int mainRight){}

    public void onEQ(int equalizer){}

    public void onANC(int enabled){}

    public void onSwitch(int mode){}

    public void onUpdateBattery(int left, int right, int box){}

    public void onEarPhoneBleStatus(boolean init, boolean connected, boolean ble){}

    public void onChargeStatus(int headset, int ear, int usb, int box){}

    public void onCustom(String key, String value){}

    public void onReadDeviceInfo(String role, String leftEPMac, String rightEPMac, String caseMac, String authSN, String labelSN, String wifiMac){}


    public void onAuthSN(String authSN, String bleMac, String wifiMac, String labelSN) {}

    /**
     * 恢复出厂设置
     */
    public void onFactory(boolean success){}

}
