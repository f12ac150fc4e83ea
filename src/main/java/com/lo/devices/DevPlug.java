package com.lo.devices;

import com.lo.client.Client;
import com.lo.util.Constants;
import com.lo.util.NetDataTypeTransform;

/**
 * Smart plug. Its on/off state is the inherited powerState, and the energy setters scale raw
 * integer readings.
 */
public class DevPlug extends AbstractDevice {
	private static final long serialVersionUID = 1L;
	private float power;
	private float totleElecQuantity;
	private float elecQuantity;
	
	/** 
	* @Title: getPlugState 
	* @Description: 获取插座的开/关状态
	* @return int 返回类型 
	*/
	public int getPlugState() {
		return super.powerState;
	}


	/** 
	* @Title: setPlugState 
	* @Description: 设置插座状态
	* @param mPlugState 
	*/
	public void setPlugState(int mPlugState) {
		this.powerState = mPlugState;
	}


	/** 
	* @Title: getPower 
	* @Description: 获取当前功率
	* @return float 返回类型 
	*/
	public float getPower() {
		return power;
	}


	/** 
	* @Title: setPower 
	* @Description: 设置当前功率
	* @param power 
	*/
	public void setPower(float power) {
		this.power = power;
	}


	/** 
	* @Title: getTotleElecQuantity 
	* @Description: 获取总耗电量
	* @return float 返回类型 
	*/
	public float getTotleElecQuantity() {
		return totleElecQuantity;
	}


	/** 
	* @Title: setTotleElecQuantity 
	* @Description: 设置总耗电量，除以1000并保留两位小数
	* @param totleElecQuantity 
	*/
	public void setTotleElecQuantity(int totleElecQuantity) {
		// Divides by 1000 and rounds half up to two decimals. For example, 12345 becomes 12.345,
		// then 1234.5, then rounds to 1235, giving 12.35.
		this.totleElecQuantity = Math.round(totleElecQuantity / 1000.0F * 100.0F) / 100.0F;
	}


	/** 
	* @Title: getElecQuantity 
	* @Description: 获取当前耗电量
	* @return float 返回类型 
	*/
	public float getElecQuantity() {
		return elecQuantity;
	}


	/** 
	* @Title: setElecQuantity 
	* @Description: 设置当前耗电量，除以1000并保留两位小数
	* @param elecQuantity 
	*/
	public void setElecQuantity(int elecQuantity) {
		// Same scaling as setTotleElecQuantity. For example, 999 gives 1.0.
		this.elecQuantity = Math.round(elecQuantity / 1000.0F * 100.0F) / 100.0F;
	}

	/** 
	* @Title: togglePlug 
	* @Description: 打开/关闭插座
	*/
	public void togglePlug() {
		// Only an exact OFF sends power on. Any other value sends power off, and powerState itself
		// is left unchanged.
		if(this.powerState == AbstractDevice.POWER_STATE_OFF){
			super.sendPowerOnNetCMD();
		}else{
			super.sendPowerOffNetCMD();
		}
	}
	
	/** 
	* @Title: request24hElecData 
	* @Description: 获取分时，日用电数据
	* @param year
	* @param month
	* @param day 
	*/
	public void request24hElecData(short year, short month, short day) {
		// Asks for the data of this plug alone, with request type 166.
		int[] devIds = new int[]{this.getDeviceID()};
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_EDB_GET, 
				this.getRequestElecDataBytes(Constants.ElecDataType.EDB_GET_TYPE_HOUR, 
						year, month, day, devIds));
	}
	
	/** 
	* @Title: getRequestElecDataBytes 
	* @Description: 封装请求数据命令
	* @param requestType
	* @param year
	* @param month
	* @param day
	* @param devID 缓冲区最多容纳64个设备的id
	* @return byte[] 返回类型 
	*/
	private byte[] getRequestElecDataBytes (short requestType, 
			short year, short month, short day, int[] devID){
		// Fixed length of 8 + 4 + 64*4 = 268 bytes. Trailing bytes not filled by ids stay zero and
		// are still sent. With one id, only the first 16 bytes carry data.
		byte[] requestElecDataBytes = new byte[8 + 4 + 64*4];//命令标识符 2，日期 2*3 = 6，设备数量 4，设备 id 64*4
		
		int position = 0;
		// The four shorts take 2 bytes each and are written in the order type, year, month, day.
		System.arraycopy(NetDataTypeTransform.shortToBytes(requestType), 0, 
				requestElecDataBytes, position, 2);
		position += 2;
		
		System.arraycopy(NetDataTypeTransform.shortToBytes(year), 0, 
				requestElecDataBytes, position, 2);
		position += 2;
		
		System.arraycopy(NetDataTypeTransform.shortToBytes(month), 0, 
				requestElecDataBytes, position, 2);
		position += 2;
		
		System.arraycopy(NetDataTypeTransform.shortToBytes(day), 0, 
				requestElecDataBytes, position, 2);
		position += 2;
		
		// The 4-byte id count comes before the ids. Each id then adds 4 bytes, so position ends at
		// 12 + 4 * count.
		System.arraycopy(NetDataTypeTransform.intToBytes(devID.length), 0, 
				requestElecDataBytes, position, 4);
		position += 4;
		//设备 id
		for (int j = 0; j < devID.length; j++) {
			System.arraycopy(NetDataTypeTransform.intToBytes(devID[j]), 0, 
					requestElecDataBytes, position, 4);
			position += 4;
		}
		return requestElecDataBytes;
	}

}
