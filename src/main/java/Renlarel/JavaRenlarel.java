/*
 * Binds Java to the native library elejavapkg, which is loaded when the class initialises. Each
 * operation is a native method with no Java body, and most of them take one ELE_DEVICE_CONTEXT for
 * the device. Java passes arguments by value, so anything returned beyond the boolean result has
 * to arrive through array parameters such as int[] pulResultSize, String[] pModuleName or
 * ELE_DEVICE_CONTEXT[] pDevice. The int fields supply modes, EleControl codes and error codes.
 */
package Renlarel;

public class JavaRenlarel {

	static{
		// If the library is not found, System.loadLibrary throws UnsatisfiedLinkError out of this
		// initialiser, and later uses of the class then fail with NoClassDefFoundError.
		System.loadLibrary("elejavapkg");
	}
	
	  //*******************************************************************************
	  //**                               宏常量                                      **
	  //*******************************************************************************
	  //**                                常量                                       **
	  //*******************************************************************************

	  public static int ELE_EXCLUSIVE_MODE	           =(0x00000000);//排它打开
	  /**
	   * Values for the ulShareMode argument of EleOpenFirstDevice; ELE_DEVICE_CONTEXT has a field
	   * of the same name.
	   */
	  public static int ELE_SHARE_MODE              =   (0x00000001);//共享打开

	  public static int ELE_COMM_USB_MODE           =   (0x00);      //USB 模式
	  public static int ELE_COMM_HID_MODE           =   (0xAA);      //HID 模式

	  public static int ELE_V0201                   =   (0x0201);    //v0.2.1版Device结构

	  /**
	   * Each nonzero value in these three pairs uses its own bit (0x0001, 0x0002, 0x0080), so the
	   * pairs combine with OR, e.g. network RTL master gives 0x0001 | 0x0002 | 0x0080 = 0x0083. A
	   * zero-valued partner only means that bit is clear, so test a combined value with & rather
	   * than ==.
	   */
	  public static int ELE_LOCAL_DEVICE            =   (0x0000);     //本地设备
	  public static int ELE_NET_DEVICE              =   (0x0001);     //网络设备

	  public static int ELE_NORMAL_DEVICE           =   (0x0000);     //Normal设备
	  public static int ELE_RTL_DEVICE              =   (0x0002);     //RTL设备

	  public static int ELE_USER_DEVICE             =   (0x00000000);     //用户设备
	  public static int ELE_MASTER_DEVICE           =   (0x00000080);     //Master设备

	  //*****************************************************************************
	  //**                         EleControl的操作选项                             **
	  //*****************************************************************************

	  public static int ELE_GET_DEVICE_SERIAL       =   (0x0001); //获取设备序列号
	  /**
	   * These are ordinals for the ulControlCode argument of EleControl, not bit flags: OR-ing
	   * 0x0001 and 0x0002 gives 0x0003, which is no listed code, so pass exactly one constant per
	   * call.
	   */
	  public static int ELE_GET_VENDOR_DESC         =   (0x0002); //获取开发商描述信息
	  public static int ELE_GET_CURRENT_TIME        =   (0x0004); //获取设备当前时间
	  public static int ELE_GET_DEVICE_VERSION      =   (0x0007); //获取设备版本号
	  public static int ELE_GET_DEVICE_TYPE         =   (0x0008); //获取设备类型
	  public static int ELE_GET_MANUFACTURE_TIME    =   (0x0009); //获取设备生产时间
	  public static int ELE_GET_MODIFY_TIME         =   (0x000A); //获取设备的修改时间
	  public static int ELE_GET_COMM_MODE           =   (0x000B); //获取设备通讯方式
	  public static int ELE_GET_DEVELOPER_NUMBER    =   (0x0012); //获取设备开发商编号
	  public static int ELE_GET_MODULE_COUNT        =   (0x0013); //获取设备模块个数
	  public static int ELE_GET_MODULE_SIZE         =   (0x0014); //获取设备模块大小

	  public static int ELE_RESET_DEVICE            =   (0x0016); //复位设备
	  public static int ELE_SET_LED_UP              =   (0x0017); //开启设备指示灯
	  public static int ELE_SET_LED_DOWN            =   (0x0018); //关闭设备指示灯
	  public static int ELE_SET_LED_FLASH           =   (0x0019); //设置设备指示灯闪烁时间
	  public static int ELE_SET_COMM_MODE           =   (0x001A); //设置设备通讯方式
	  public static int ELE_SET_VENDOR_DESC         =   (0x001B); //设置厂商描述信息

	  //*******************************************************************************
	  //**                               错误码                                      **
	  //*******************************************************************************

	  //************************P11接口和PCSC标准相关错误码****************************

	  public static int ELE_SUCCESS                  =(0x0000_0000);      //调用成功
	  /**
	   * The top hex digit of a 16-bit code picks its group: 0 for success and library errors, 8
	   * for device responses, 9 for SES and A for VM, so code >> 12 selects it, e.g. 0x8803 >> 12
	   * = 8. The underscores are Java digit separators and do not change a value.
	   */
	  public static int ELE_INVALID_PARAMETER        =(0x0000_0001);      //无效的参数
	  public static int ELE_INSUFFICIENT_BUFFER      =(0x0000_0002);      //缓冲区太小
	  public static int ELE_NOT_ENOUGH_MEMORY         =(0x0000_0003);     //内存不足
	  public static int ELE_INVALID_DEVICE_HANDLE   =  (0x0000_0004);    //无效的设备句柄

	  public static int ELE_COMM_ERROR               =(0x0000_0005);      //通信错误
	  public static int ELE_INVALID_SHARE_MODE       =(0x0000_0006);      //无效的共享模式
	  public static int ELE_UNSUPPORTED_OS           =(0x0000_0007);      //不支持的操作系统
	  public static int ELE_ENUMERATE_DEVICE_FAILED  =(0x0000_0008);      //枚举设备失败
	  public static int ELE_NO_MORE_DEVICE           =(0x0000_0009);      //找不到设备
	  public static int ELE_NOT_RTL_DEVICE           =(0x0000_0024);      //不是rtl设备
	  public static int ELE_NOT_MASTER_DEVICE        =(0x0000_0025);      //不是master设备
	  public static int ELE_CREATE_PKG_FAILED        =(0x0000_0026);      //调用createpkg失败
	  public static int ELE_MODULE_NOT_FOUND        = (0x0000_0027);      //通过模块名称找不到模块
	  public static int ELE_MODULE_SIZE_BEYOND       =(0x0000_0028);      //模块空间不足
	  public static int ELE_EXECUTE_FAILED         = (0x0000_002B);      //执行函数调用失败
	  public static int ELE_INVALID_PACKAGE        = (0x0000_002C);      //传入的包无效

	  public static int ELE_INVALID_STRUCTURE_SIZE  =(0x0000_0066);              //无效的结构大小
	  public static int ELE_CLOSE_DEVICE_FAILED     =(0x0000_0067);              //关闭设备失败
	  public static int ELE_VERIFY_SIGNATURE_ERROR  =(0x0000_0068);              //验证签名失败
	  public static int ELE_INVALID_CODE_SIZE       =(0x0000_0069);              //无效的代码大小

	  //************************************设备指令响应解码***********************************************************
	  public static int ELE_WRITE_FLASH_ERROR        =        (0x8001);           //写flash出错
	  public static int ELE_UNSUPPORTED_FUNCTION     =      (0x8002);           //传递了一个未定义的功能码
	  public static int ELE_RTC_ERROR                 =      (0x8003);           //RTC错误
	  public static int ELE_RTC_POWER_OFF             =(0x8004);           //RTC断电

	  public static int ELE_WRONG_COMMAND_INS         =  (0x8101);           //不正确的命令_INS
	  public static int ELE_WRONG_COMMAND_CLA        =  (0x8102);           //不正确的命令_CLA
	  public static int ELE_WRONG_COMMAND_LC          =  (0x8301);           //不正确的命令_LC
	  public static int ELE_WRONG_COMMAND_DATA      =  (0x8302);           //不正确的命令_data
	  public static int ELE_WRONG_COMMAND_LE         =   (0x8303);           //不正确的命令_LE
	  public static int ELE_WRONG_COMMAND_PP        = (0x8306);           //不正确的命令_P1_P2
	  /**
	   * Written with eight hex digits, but equal to 0x8307, one past ELE_WRONG_COMMAND_PP.
	   */
	  public static int ELE_INVALID_OFFSET          = (0x00008307);           //偏移量有误

	  public static int ELE_INVALID_SIGNATURE       = (0x8501);           //签名错误
	  public static int ELE_MACHINE_CODE_MISMATCH  =  (0x8502);           //机器码不匹配
	  public static int ELE_INVALID_HEAD_SIZE       = (0x8503);           //无效的头大小
	  public static int ELE_INVALID_SECTION_NUMBER = (0x8504);           //无效的段编号
	  public static int ELE_SECTION_NOT_FOUND       = (0x8505);           //没有找到该段
	  public static int ELE_INVALID_SECTION_OFFSET =  (0x8506);           //无效的段偏移量
	  public static int ELE_INVALID_SECTION_SIZE    = (0x8507);           //无效的段大小
	  public static int ELE_SECTION_TYPE_MISMATCH  =  (0x8508);           //段类型不匹配

	  public static int ELE_ANONYMOUS_USER          = (0x8800);           //匿名用户
	  public static int ELE_DEVICE_STATE_MISMATCH  =  (0x8801);           //设备状态不匹配
	  public static int ELE_SECURITY_STATE_MISMATCH= (0x8802);           //安全状态不匹配
	  public static int ELE_DEVICE_PIN_BLOCK       =  (0x8803);           //设备PIN码被锁住
	  public static int ELE_SECURITY_MESSAGE_ERROR  = (0x8808);           //安全消息错误

	  public static int ELE_DEVICE_PIN_ERROR        = (0x88C0);           //设备PIN码错误

	  public static int ELE_OBJECT_NOT_FOUND       = (0x8901);           //未找到对象
	  public static int ELE_NO_CURRENT_MODULE      = (0x8902);           //没有当前模块
	  public static int ELE_OBJECT_NAME_ALREADY_EXIST =  (0x8903);           //对象名称已存在
	  public static int ELE_BEYOND_OBJECT_SIZE      = (0x8905);           //超出对象大小
	  public static int ELE_INVALID_OBJECT_HANDLE  = (0x8906);           //无效的对象句柄号

	  public static int ELE_DEVICE_NOT_IN_WHITE_LIST= (0x8A01);           //设备不在白名单中
	  public static int ELE_BLOCK_CIPHER_ERROR      = (0x8A02);           //块密文错误
	  public static int ELE_BLOCK_SIGNATURE_ERROR= (0x8A03);           //块签名错误
	  public static int ELE_BLOCK_MISMATCH         =   (0x8A04);           //块不匹配

	  public static int ELE_ERROR_UNKNOWN          =   (0x8FFF);           //未知错误

	  //*******************************************************************************
	  //**                              SES模块错误码                                **
	  //*******************************************************************************

	  public static int ELE_ELC_ERROR_SES_EEPROM =        (0x9001);        //SES模块读写eeprom出错
	  public static int ELE_ELC_ERROR_SES_UNSUPPORT =      (0x9002);        //SES模块不支持此操作
	  public static int ELE_ELC_ERROR_SES_RTC      =      (0x9003);        //SES模块操作rtc时时钟停止而取不到正确时间
	  public static int ELE_ELC_ERROR_SES_RTC_POWER   =   (0x9004);        //SES模块RTC可能掉电
	  public static int ELE_ELC_ERROR_SES_MEMORY    =     (0x9201);        //SES模块内存不足
	  public static int ELE_ELC_ERROR_SES_PARAM     =     (0x9204);        //SES模块参数错误
	  public static int ELE_ELC_ERROR_SES_OBJECT     =    (0x9901);

	  /**
	   * A separate 0xAxxx range, numbered consecutively from 0xA001 to 0xA006, with no
	   * descriptions here.
	   */
	  public static int ELE_VM_W_CODE_RANGE    =   (0xA001);
	  public static int ELE_VM_W_INST_RSV     =    (0xA002);
	  public static int ELE_VM_W_IDATA_RANGE  =    (0xA003);
	  public static int ELE_VM_W_BIT_RANGE   =   (0xA004);
	  public static int ELE_VM_W_SFR_RANGE   =     (0xA005);
	  public static int ELE_VM_W_XRAM_RANGE   =    (0xA006);
	    
	    
    /**
     * Sizes travel as separate ints beside the arrays, ulModuleSize for pModule and ulSize for
     * pSignature, so they can differ from the arrays' length fields and keeping them consistent is
     * up to the caller. pulResultSize is an array so that the native side can store a count the
     * caller reads back.
     */
    public native boolean EleSign(ELE_DEVICE_CONTEXT pDevice, 
    		byte[] pData, 
    		String pAlgorithm, 
    		byte[] pModule, 
    		int ulModuleSize, 
    		byte[] pSignature, 
    		int ulSize, 
    		int[] pulResultSize);

    public native boolean EleUpdate(ELE_DEVICE_CONTEXT pDevice,
    		byte [] Seed,
    		int ulSize);
    
    /**
     * Unlike the buffer methods, the PIN array has no separate size argument, so its own length is
     * the only length passed.
     */
    public native boolean EleVerifyPin(ELE_DEVICE_CONTEXT pDevice,
    		byte [] UserPin);
    
    public native boolean EleChangePin(ELE_DEVICE_CONTEXT pDevice,
    		byte [] OldPin,
    		byte [] NewPin);
    
    /**
     * Modules are addressed by a String name, and pData with ulSize and pulResultSize follow the
     * EleSign pattern.
     */
    public native boolean EleReadModule(ELE_DEVICE_CONTEXT pDevice, 
    		String pModuleName,
    		byte[] pData,
    		int ulSize,
    		int[] pulResultSize);
   
    public native boolean EleWriteModule(ELE_DEVICE_CONTEXT pDevice,
    		String pModuleName,
    		byte[] pData,
    		int ulSize, 
    		int[] pulResultSize);
    
    public native boolean EleChangeModuleName(ELE_DEVICE_CONTEXT pDevice,
    		String pOldModuleName,
    		String pNewModuleName);
    
    /**
     * Carries two independent buffer and size pairs, input and output, plus the same int[]
     * out-count.
     */
    public native boolean EleExecute(ELE_DEVICE_CONTEXT pDevice,
    		String pModuleName,
    		byte[] pInData, 
    		int ulInSize,
    		byte[] pOutData,
    		int ulOutSize,
    		int[] pulResultSize);
    
    /**
     * The name comes back through a String array because a String argument cannot be changed for
     * the caller; the count and size arrays work the same way.
     */
    public native boolean EleGetFirstModuleName(ELE_DEVICE_CONTEXT  pDevice,
    		String[] pModuleName,
    		int ulSize,
    		int[] pulModuleCount,
    		int[] pulModuleSize);

    public native boolean EleGetNextModuleName(ELE_DEVICE_CONTEXT  pDevice,
    		String[] pModuleName,
    		int ulSize,
    		int[] pulModuleCount,
    		int[] pulModuleSize);
   
    /**
     * The byte arrays share names with the 8-byte fields of ELE_DEVICE_CONTEXT. The opened context
     * can reach the caller only by being stored into the pDevice array, since Java cannot reassign
     * the caller's reference.
     */
    public native boolean EleOpenFirstDevice(byte [] pDevNumber,
    		byte [] pDesp,
    		byte [] pSerialNumber, 
    		int  ulShareMode,
    		ELE_DEVICE_CONTEXT[] pDevice);
    
    /**
     * Takes only the context array, none of the byte arrays or the share mode given to
     * EleOpenFirstDevice.
     */
    public native boolean EleOpenNextDevice(ELE_DEVICE_CONTEXT[] pDevice);

    public native boolean EleClose(ELE_DEVICE_CONTEXT pDevice);
 
    /**
     * ulControlCode takes one of the ELE_GET_, ELE_SET_ or ELE_RESET_ ordinals, and each buffer is
     * paired with its own size.
     */
    public native boolean EleControl(ELE_DEVICE_CONTEXT pDevice, 
    		int ulControlCode, 
    		byte[] pInBuffer,
    		int ulInBufferSize,
    		byte[] pOutBuffer,
    		int ulOutBufferSize, 
    		int  [] pulResultSize);
    
    /**
     * The only method returning an int, the same type as the error constants above; every other
     * method returns a boolean.
     */
    public native int EleGetLastError();
    
    public native boolean EleGetVersion(ELE_LIBVERSIONINFO[] pVersionInfo);
    
}
