package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.sets.ECmd;
import com.jalrator.rfidlib.rfid.sets.EResponseType;

/**
 * Callback for reader responses. cmd lets an asynchronous reply be matched to its command. The
 * first argument is the reader object itself.
 */
public interface IRfidEvent {
	// 获取读写器响应事件
	//-------------------------------------------------
	//reader       读写器
	//responseType 响应事件类型
	//cmd          记录命令标识,如：需求异步命令返回时使用表识异步命令匹配起来
	//b[]          返回数据
	//object       对象【找不到识别】
	public void OnRfidResponse( BaseReader reader      ,    //读写器
		                        EResponseType responseType, //响应事件类型
		                        ECmd cmd,                   //命令
		                        byte b[] ,                  //返回数据
		                        Object object);             //对象【找不到识别】
	
}
