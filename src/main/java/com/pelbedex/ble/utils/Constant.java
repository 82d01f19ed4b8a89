/*
 * Holds the BLE protocol's shared constants: a default name marker, service and characteristic
 * identifier strings grouped by service, the '#' separator, the app-side and device-side command
 * prefixes, keyword strings for each direction, a block of complete device-side command names,
 * sample-rate codes and default transfer sizes. Nothing here has behaviour; every value is a
 * literal read by other classes, and the naming ties the blocks together, so a command usually
 * appears once per block under related names.
 */
package com.pelbedex.ble.utils;

/**
 * Every field is a public static final String or int set from a literal, so each is a compile-time
 * constant that Java copies into the classes reading it; after changing a value, every class that
 * uses it must be recompiled or it keeps the old value.
 */
public class Constant {

    //默认的名字标识
    public final static String DEFAULT_ID_MARK = "PelbeDex";

    /**
     * 主服务
     */
    public final static String PRIMARY_SERVICE_UUID = "";
    /**
     * The write, notify and read characteristic strings sit under the primary service string just
     * above, matched by name prefix; DEFAULT_ID_MARK above is a mixed-case literal, so equals,
     * startsWith or contains against it is case-sensitive.
     */
    public final static String PRIMARY_SERVICE_WRITE_CHARACTERISTIC = ""; //端侧写characteristic
    public final static String PRIMARY_SERVICE_NOTIFY_CHARACTERISTIC = ""; //端侧通知characteristic
    public final static String PRIMARY_SERVICE_READ_CHARACTERISTIC = ""; //端侧读characteristic

    /**
     * OTA服务
     */
    public final static String OTA_SERVICE_UUID = "";
    /**
     * The OTA service is paired with a write and a notify characteristic only, with no read
     * characteristic like the primary service has.
     */
    public final static String OTA_SERVICE_WRITE_CHARACTERISTIC = ""; //端侧写characteristic
    public final static String OTA_SERVICE_NOTIFY_CHARACTERISTIC = ""; //端侧通知characteristic

    /**
     * 电量服务
     */
    public final static String BATTERY_SERVICE_UUID = "";
    /**
     * The battery service has a single characteristic and no write characteristic, unlike the two
     * services above.
     */
    public final static String BATTERY_SERVICE_CHARACTERISTIC = ""; //通知characteristic


    /**
     * A single '#' is not a regex metacharacter, so String.split(CMD_SEPARATOR) splits on it
     * literally; it is also the last character of both prefixes, so splitting "*APP#x" gives
     * "*APP" and "x".
     */
    public final static String CMD_SEPARATOR = "#"; //命令分割符

    ///**************************** APP->端侧命令信息 ***************************//

    public final static String CMD_APP_PREFIX = "*APP#"; //app指令前缀
    /**
     * CMD_APP_PREFIX begins with '*', a regex metacharacter, so it must be quoted, for example
     * with Pattern.quote, before going to split, replaceAll or matches; it is five characters
     * long, the same as CMD_DEVICE_PREFIX.
     */
    public final static String CMD_APP_EDR = "";  //APP发送EDR蓝牙状态
    /**
     * Many app-side names have a device-side keyword named with APP_ dropped and a
     * complete-command entry with DEVICE_ in its place, such as CMD_APP_BATTERY, CMD_BATTERY
     * holding battery, and CMD_DEVICE_BATTERY; keep the three in step when adding or renaming a
     * command.
     */
    public final static String CMD_APP_IN_CHARGE = "";  //APP发送端侧是否在充电
    public final static String CMD_APP_MIC_GAIN = "";  //APP通知端侧设置麦克风增益
    public final static String CMD_APP_QUERY_MIC_GAIN = "";  //APP通知端侧查询麦克风增益
    public final static String CMD_APP_OFF_TIME = "";  //APP通知端侧设置关机时间
    public final static String CMD_APP_QUERY_OFF_TIME = "";  //APP通知端侧查询关机时间
    public final static String CMD_APP_BLE_NAME = "";  //发送蓝牙名称指令
    public final static String CMD_APP_QUERY_BLE_NAME = "";  //查询双BLE蓝牙名称指令
    public final static String CMD_APP_BT_NAME = "";  //发送BT蓝牙名称指令
    public final static String CMD_APP_QUERY_BT_NAME = "";  //查询双BT蓝牙名称指令
    public final static String CMD_APP_DEV_PAIR = "";  //配对双BT的充电仓到APP指令
    public final static String CMD_APP_DEV_UNPAIR = "";  //取消配对双BT的充电仓到APP指令
    public final static String CMD_APP_AUTH_SN = "";  //APP发起的序列号鉴权命令
    public final static String CMD_APP_OS_TYPE = "";  //APP发送操作系统信息
    public final static String CMD_APP_APP_KEY = "";  //APP发送Appkey信息
    public final static String CMD_APP_SDK_KEY = "";  //APP发送SDKKey信息
    public final static String CMD_APP_RTC = "";  //APP将本地时间传递给端侧
    public final static String CMD_APP_BATTERY = "";  //APP发送从端侧获取电量信息
    public final static String CMD_APP_CALL = "";  //APP发送键值信息
    public final static String CMD_APP_MEMORY = "";  //APP发送获取手机可用内存
    public final static String CMD_APP_GET_LIST = "";  //APP发送获取录音文件指令
    public final static String CMD_APP_PLAY = "";  //APP发送获取播放录音文件指令
    public final static String CMD_APP_DEL_FILE = "";  //APP发送获取删除录音文件指令
    public final static String CMD_APP_FORMAT = "";  //APP发送获格式化指令
    public final static String CMD_APP_RECORD = "";  //APP发送录音指令
    public final static String CMD_APP_RECORD_MARK = "";  //APP发送打点标记指令
    public final static String CMD_APP_BOUND = "";  //APP发起绑定命令
    public final static String CMD_APP_UNBOUND = "";  //APP发起解绑命令
    public final static String CMD_APP_STREAM = "";  //APP发起蓝牙透传命令
    public final static String CMD_APP_DEFAULT = "";  //APP发起恢复出厂设置
    public final static String CMD_APP_OPUS_FILE = "";  //APP通知端侧用opus格式
    public final static String CMD_APP_ACTIVE = "";  //APP通知端侧蓝牙激活，可发所有指令
    public final static String CMD_APP_CHILD = "";  //双左或者双右从耳端状态查询
    public final static String CMD_APP_AI_MODE = "";  //AI模式(降噪、自由、通透)
    public final static String CMD_APP_FIND = "";  //找耳机指令
    public final static String CMD_APP_EQ = "";  //均衡指令
    public final static String CMD_APP_ALG_KEY = "";
    public final static String CMD_APP_VERSION = "";  //版本号信息
    public final static String CMD_APP_FILE_CMD = "";  //APP指定文件操作指令
    public final static String CMD_APP_WIFI = "";  //配网接口，设置连接无线网络
    public final static String CMD_APP_NETWORK_STATE = "";  //获取网络状态
    public final static String CMD_APP_OTA_CTRL = "";  //ota升级控制
    public final static String CMD_APP_BUTTON = "";  //按键控制
    public final static String CMD_APP_OTA_UPGRADE = "";  //升级命令
    public final static String CMD_APP_OTA_SEND_DATA = "";  //发送ota升级的数据
    public final static String CMD_APP_SWITCH = "";  //APP发送打开或关闭功能
    public final static String CMD_APP_ANC = "";  //APP发送打开或关闭降噪功能
    public final static String CMD_APP_VOLUME = "";  //APP写入音量
    public final static String CMD_APP_CUSTOM = "";  //APP透传数据
    public final static String CMD_APP_NETWORK_SWITCH = "";  //APP控制端云网络断开或连接
    public final static String CMD_APP_NETWORK_INFO = "";  //APP查询端侧连接的wifi信息
    public final static String CMD_APP_EP_BLE_STATUS = "";  //APP下发从仓蓝牙连接状态
    /**
     * Holds the plain lower-case keyword appkey, written in the style of the device-side keywords
     * below; the device-side keyword block has no field with this value, and CMD_DEVICE_APP_KEY is
     * its entry in the complete-command block.
     */
    public final static String CMD_APP_KEY = "appkey";  //APP下发APPKEY
    public final static String CMD_APP_FLASH_NOTE = "";  //APP下发flash读写信息
    public final static String CMD_APP_NETWORK_SERVER_SWITCH = "";  //APP下发网络环境切换
    public final static String CMD_APP_NETWORK_SERVER_URL = "";  //APP下发网络环境设置
    public final static String CMD_APP_NETWORK_SERVER_INTERVAL = "";  //APP下发网络状态上传时间间隔
    public final static String CMD_APP_NETWORK_SERVER_INFO = "";  //APP查询当前网络环境相关配置
    public final static String CMD_APP_FILE_LIST_REQ = "";  //APP接收文件列表查询请求
    public final static String CMD_APP_FILE_CONTINUE = "";  //APP继发文件片数据传输确认

    ///**************************** 端侧->APP命令信息 ***************************//

    public final static String CMD_DEVICE_PREFIX = "*DEV#"; //端侧前缀
    /**
     * CMD_DEVICE_PREFIX has the same shape as the app prefix, a '*', three upper-case letters and
     * the separator; the keywords written out below use lower-case letters only, so an equals test
     * fails on upper-case input.
     */
    public final static String CMD_EP_BLE_STATUS = "epblestat";  //端侧上报从仓蓝牙连接状态
    public final static String CMD_OS_TYPE = "ostype";  //端侧查询操作系统信息
    /**
     * The keyword connstate and CMD_NETWORK_STATE's netstate both end in state, so a suffix test
     * on state cannot tell the two apart.
     */
    public final static String CMD_CHILD_CONNECT_STATUS = "connstate";  //耳机与充电仓连接状态
    public final static String CMD_DEV_UNPAIR = "devunpair";  //充电仓取消与耳机的配对
    public final static String CMD_DEV_PAIR = "devpair";  //充电仓配对耳机
    public final static String CMD_RTC = "";  //端侧给APP返回
    public final static String CMD_MEMORY = "";  //端侧保存手机可用内存
    public final static String CMD_BATTERY = "battery";  //端侧返回当前电量
    public final static String CMD_CALL = "call";  //端侧发送键值信息
    /**
     * Each of the four query keywords is its reply keyword with a leading c: cmicgain and micgain,
     * cofftime and offtime, cblename and blename, cbtname and btname. Because the reply keyword is
     * a suffix of the query, endsWith or contains would take a query for a reply, so compare whole
     * keywords with equals.
     */
    public final static String CMD_QUERY_MIC_GAIN = "cmicgain";  //端侧查询麦克风增益
    public final static String CMD_QUERY_OFF_TIME = "cofftime";  //端侧查询关机时间
    public final static String CMD_QUERY_BLE_NAME = "cblename";  //端侧获取BLE蓝牙名称指令
    public final static String CMD_QUERY_BT_NAME = "cbtname";  //端侧获取BT蓝牙名称指令
    public final static String CMD_READ_DEVICE_INFO = "readdevinfo";  //读取双BT的端侧信息
    public final static String CMD_AUTH_SN = "authsn";  //端侧上报鉴权命令数据
    public final static String CMD_SWITCH = "switch";  //端侧返回打开或关闭功能
    public final static String CMD_ANC = "";  //端侧返回打开或关闭降噪功能
    public final static String CMD_NETWORK_STATE = "netstate";  //端侧返回网络状态
    public final static String CMD_EQ = "";  //端侧返回均衡值
    public final static String CMD_IN_CHARGE = "incharge";  //端侧返回是否在充电中
    public final static String CMD_ACTIVE = "active";  //端侧上报耳机蓝牙激活状态
    public final static String CMD_MIC_GAIN = "micgain";  //端侧返回麦克风增益
    public final static String CMD_OFF_TIME = "offtime";  //端侧返回关机时间
    public final static String CMD_CHILD = "child";  //从耳主动上报
    public final static String CMD_BUTTON = "button";  //从耳主动上报物理按键状态
    public final static String CMD_VOLUME = "volume";  //端侧上报音量
    public final static String CMD_FILE_LIST = "flist";  //端侧接收文件列表
    public final static String CMD_CUSTOM = "custom";  //端侧透传数据
    public final static String CMD_BT_NAME = "btname";  //端侧获取BT蓝牙名称指令
    public final static String CMD_BLE_NAME = "blename";  //端侧获取BLE蓝牙名称指令
    public final static String CMD_FORMAT_RET = "fmtret";  //端侧返回格式化结果
    public final static String CMD_NETWORK_INFO = "netinfo";  //端侧查询连接的wifi信息
    public final static String CMD_NETWORK_SERVER_INFO = "serquery";  //端侧上报网络环境的相关配置
    public final static String CMD_FILE_LIST_REQ = "listreq";  //端侧发出文件列表查询请求
    /**
     * filecmd and filect share their first five letters, filec, so a prefix test of that length
     * matches both file-transfer keywords.
     */
    public final static String CMD_FILE_CMD = "filecmd";  //端侧指定文件操作指令
    public final static String CMD_FILE_CONTINUE = "filect";  //端侧发送文件片数据传输确认
    public final static String CMD_OPUS_FILE = "opusfile";  //端侧产生Opus文件
    public final static String CMD_GET_LIST = "getlist";  //端侧获取录音文件指令
    public final static String CMD_PLAY = "play";  //端侧获取播放录音文件指令
    public final static String CMD_DEL_FILE = "delfile";  //端侧获取删除录音文件指令
    /**
     * unbound contains and ends with bound, so a contains or endsWith test for CMD_BOUND also
     * accepts CMD_UNBOUND; only equals or startsWith separates them.
     */
    public final static String CMD_BOUND = "bound";  //端侧完成绑定命令
    public final static String CMD_UNBOUND = "unbound";  //端侧完成解绑定命令
    public final static String CMD_STREAM = "stream";  //端侧蓝牙透传命令
    public final static String CMD_DEFAULT = "default";  //端侧恢复出厂设置
    /**
     * otareq and otactrl share the prefix ota, while CMD_OTA_UPGRADE's upgrade does not, so a
     * startsWith("ota") test catches only two of the OTA keywords.
     */
    public final static String CMD_OTA_REQ = "otareq";  //OTA请求升级包
    public final static String CMD_OTA_CTRL = "otactrl";  //OTA升级控制
    public final static String CMD_OTA_UPGRADE = "upgrade";  //升级命令
    public final static String CMD_OTA_SEND_DATA = "";  //ota升级的数据
    public final static String CMD_DEV_REC = "devrec";  //通知APP存在录音数据
    public final static String CMD_AI_MODE = "";  //模式
    /**
     * recmark and record both begin with rec, and devrec contains rec as well, so only a
     * whole-keyword comparison separates these three.
     */
    public final static String CMD_RECORD_MARK = "recmark";  //在线录音打点标记
    public final static String CMD_RECORD = "record";  //在线录音命令
    public final static String CMD_NETWORK_SWITCH = "netctrl";  //端云网络断开或连接
    /**
     * serenvsw and serenvset share the prefix serenv, and serintvlset and serquery share ser, so a
     * prefix test on the network-server keywords must use the full word.
     */
    public final static String CMD_NETWORK_SERVER_SWITCH = "serenvsw";  //网络环境切换
    public final static String CMD_NETWORK_SERVER_URL = "serenvset";  //网络环境设置
    public final static String CMD_NETWORK_SERVER_INTERVAL = "serintvlset";  //网络状态上传时间间隔
    public final static String CMD_ALG_KEY = "";
    public final static String CMD_MODE = "mode";  //模式
    public final static String CMD_EDR = "";  //EDR蓝牙状态
    public final static String CMD_FIND = "find";  //找耳机指令
    public final static String CMD_FLASH_NOTE = "flashnote";  //flash读写信息
    public final static String CMD_FORMAT = "format";  //格式化指令
    public final static String CMD_SDK_KEY = "";  //SDKKey信息
    public final static String CMD_VERSION = "version";  //版本号信息
    public final static String CMD_WIFI = "wifi";  //配网指令

    ///**************************** 端侧->APP完整命令 ***************************//

    public final static String CMD_DEVICE_ALG_KEY = "";
    /**
     * Names here are sorted alphabetically, each being CMD_DEVICE_ followed by the name of a
     * keyword field above, though not every keyword field has an entry (there is no
     * CMD_DEVICE_FIND for CMD_FIND, for example); add new entries in alphabetical position.
     */
    public final static String CMD_DEVICE_ANC = "";
    public final static String CMD_DEVICE_APP_KEY = "";
    public final static String CMD_DEVICE_AUTH_SN = "";
    public final static String CMD_DEVICE_BATTERY = "";
    public final static String CMD_DEVICE_BLE_NAME = "";
    public final static String CMD_DEVICE_BOUND = "";
    public final static String CMD_DEVICE_BT_NAME = "";
    public final static String CMD_DEVICE_BUTTON = "";
    public final static String CMD_DEVICE_CALL = "";
    public final static String CMD_DEVICE_CHILD = "";
    /**
     * Pairs with CMD_CHILD_CONNECT_STATUS, whose keyword is connstate, not with CMD_CHILD's child,
     * even though both names begin with CHILD.
     */
    public final static String CMD_DEVICE_CHILD_CONNECT_STATUS = "";
    public final static String CMD_DEVICE_CUSTOM = "";
    public final static String CMD_DEVICE_DEFAULT = "";
    public final static String CMD_DEVICE_DEL_FILE = "";
    public final static String CMD_DEVICE_DEV_PAIR = "";
    public final static String CMD_DEVICE_DEV_REC = "";
    public final static String CMD_DEVICE_DEV_UNPAIR = "";
    public final static String CMD_DEVICE_EDR = "";
    public final static String CMD_DEVICE_EP_BLE_STATUS = "";
    public final static String CMD_DEVICE_EQ = "";
    public final static String CMD_DEVICE_FILE_CMD = "";
    public final static String CMD_DEVICE_FILE_CONTINUE = "";
    public final static String CMD_DEVICE_FILE_LIST = "";
    public final static String CMD_DEVICE_FILE_LIST_REQ = "";
    public final static String CMD_DEVICE_FLASH_NOTE = "";
    public final static String CMD_DEVICE_FORMAT = "";
    /**
     * Pairs with CMD_FORMAT_RET, keyword fmtret, while the entry above pairs with CMD_FORMAT,
     * keyword format; the two keywords share only their first letter.
     */
    public final static String CMD_DEVICE_FORMAT_RET = "";
    public final static String CMD_DEVICE_GET_LIST = "";
    public final static String CMD_DEVICE_IN_CHARGE = "";
    public final static String CMD_DEVICE_MEMORY = "";
    public final static String CMD_DEVICE_MIC_GAIN = "";
    public final static String CMD_DEVICE_NETWORK_INFO = "";
    public final static String CMD_DEVICE_NETWORK_SERVER_INFO = "";
    public final static String CMD_DEVICE_NETWORK_SERVER_INTERVAL = "";
    public final static String CMD_DEVICE_NETWORK_SERVER_SWITCH = "";
    public final static String CMD_DEVICE_NETWORK_SERVER_URL = "";
    public final static String CMD_DEVICE_NETWORK_STATE = "";
    public final static String CMD_DEVICE_NETWORK_SWITCH = "";
    public final static String CMD_DEVICE_OFF_TIME = "";
    public final static String CMD_DEVICE_OPUS_FILE = "";
    public final static String CMD_DEVICE_OS_TYPE = "";
    public final static String CMD_DEVICE_OTA_CTRL = "";
    public final static String CMD_DEVICE_OTA_REQ = "";
    public final static String CMD_DEVICE_OTA_UPGRADE = "";
    public final static String CMD_DEVICE_PLAY = "";
    /**
     * The four QUERY entries pair with the c-prefixed query keywords, so each reply entry
     * (CMD_DEVICE_BLE_NAME and the like) must stay distinct from its QUERY counterpart.
     */
    public final static String CMD_DEVICE_QUERY_BLE_NAME = "";
    public final static String CMD_DEVICE_QUERY_BT_NAME = "";
    public final static String CMD_DEVICE_QUERY_MIC_GAIN = "";
    public final static String CMD_DEVICE_QUERY_OFF_TIME = "";
    public final static String CMD_DEVICE_RECORD = "";
    public final static String CMD_DEVICE_RECORD_MARK = "";
    public final static String CMD_DEVICE_RTC = "";
    public final static String CMD_DEVICE_SDK_KEY = "";
    public final static String CMD_DEVICE_STREAM = "";
    public final static String CMD_DEVICE_SWITCH = "";
    public final static String CMD_DEVICE_UNBOUND = "";
    public final static String CMD_DEVICE_VERSION = "";
    public final static String CMD_DEVICE_VOLUME = "";
    public final static String CMD_DEVICE_WIFI = "";

    ///*************************** end ************************************////


    ///********************* sample rate ***********************************///
    public final static int SAMPLE_RATE_8K = 0;
    /**
     * The sample-rate values are ordinal codes 0, 1 and 2 rather than rates in hertz, so
     * SAMPLE_RATE_16K compares equal to 1, not 16000.
     */
    public final static int SAMPLE_RATE_16K = 1;
    public final static int SAMPLE_RATE_24K = 2;


    //默认的数据上传大小
    public static final int DEFAULT_RECORD_MTU = 512;
    /**
     * The recording and OTA defaults are both 512 but kept as two constants, so either can change
     * without touching the other.
     */
    public static final int DEFAULT_OTA_MTU = 512;


}
