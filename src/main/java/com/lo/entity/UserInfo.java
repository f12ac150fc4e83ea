/*
 * Holds the fields of an account request and packs them into a fixed 640-byte buffer in getBytes.
 * The layout is a 4-byte operate value at offset 0 and nine 32-byte string slots from offset 4
 * through 291. Then come level, flag, vcode and serviceTimeStamp as 4-byte values at offsets 292,
 * 296, 300 and 304. Bytes 308 to 639 stay zero.
 */
package com.lo.entity;

import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;

public class UserInfo
{
    private static final LOlogger mLogger = new LOlogger(UserInfo.class);

    /**
     * Written first, as the 4 bytes at offset 0 of getBytes.
     */
    private int operate;
    // 设备唯一识别号
    private String hostuuid;
    // 用户名
    private String parentUserName;
    // 原密码
    private String parentPasswd;
    // 新密码
    private String parentNewPasswd;
    // 子用户名
    private String subUserName;
    // 子用户密码
    private String subUserPasswd;
    // 子用户新密码
    private String subNewPasswd;
    // 手机号
    private String cellPhone;
    // 用户email
    private String eMail;
    // 用户等级
    private int level;
    private int flag;
    // 验证码
    private int vcode;
    // 时间戳
    private int serviceTimeStamp;

    public int getOperate()
    {
        return operate;
    }

    public void setOperate(int operate)
    {
        this.operate = operate;
    }

    public String getHostuuid()
    {
        return hostuuid;
    }

    public void setHostuuid(String hostuuid)
    {
        this.hostuuid = hostuuid;
    }

    public String getParentUserName()
    {
        return parentUserName;
    }

    public void setParentUserName(String parentUserName)
    {
        this.parentUserName = parentUserName;
    }

    public String getParentPasswd()
    {
        return parentPasswd;
    }

    public void setParentPasswd(String parentPasswd)
    {
        this.parentPasswd = parentPasswd;
    }

    public String getParentNewPasswd()
    {
        return parentNewPasswd;
    }

    public void setParentNewPasswd(String parentNewPasswd)
    {
        this.parentNewPasswd = parentNewPasswd;
    }

    public String getSubUserName()
    {
        return subUserName;
    }

    public void setSubUserName(String subUserName)
    {
        this.subUserName = subUserName;
    }

    public String getSubUserPasswd()
    {
        return subUserPasswd;
    }

    public void setSubUserPasswd(String subUserPasswd)
    {
        this.subUserPasswd = subUserPasswd;
    }

    public String getSubNewPasswd()
    {
        return subNewPasswd;
    }

    public void setSubNewPasswd(String subNewPasswd)
    {
        this.subNewPasswd = subNewPasswd;
    }

    public String getCellPhone()
    {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone)
    {
        this.cellPhone = cellPhone;
    }

    public String geteMail()
    {
        return eMail;
    }

    public void seteMail(String eMail)
    {
        this.eMail = eMail;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getFlag()
    {
        return flag;
    }

    public void setFlag(int flag)
    {
        this.flag = flag;
    }

    public int getVcode()
    {
        return vcode;
    }

    public void setVcode(int vcode)
    {
        this.vcode = vcode;
    }

    public int getServiceTimeStamp()
    {
        return serviceTimeStamp;
    }

    public void setServiceTimeStamp(int serviceTimeStamp)
    {
        this.serviceTimeStamp = serviceTimeStamp;
    }

    /**
     * Offsets are fixed and not packed to string lengths: pos moves by 32 after each string
     * whatever its length, so a shorter field is padded by the zeros a new array starts with. A
     * string must encode to at most 32 bytes to stay inside its own slot; extra bytes run into the
     * next slot and the next copy writes over them. Example: an 11-byte cellPhone fills offsets
     * 228 to 238, and 239 to 259 stay zero.
     */
    public byte[] getBytes()
    {
        byte[] btyes = new byte[640];
        byte[] temp;
        int pos = 0;

        temp = NetDataTypeTransform.intToBytes(operate);
        // Exactly 4 bytes are copied, so intToBytes must return at least 4.
        System.arraycopy(temp, 0, btyes, pos, 4);
        pos += 4;

        // 硬件识别号
        temp = NetDataTypeTransform.stringToBytes(hostuuid);
        System.arraycopy(temp, 0, btyes, pos, NetDataTypeTransform.stringToBytes(hostuuid).length);
        // Advances by the slot width, not the copied length, so parentUserName always starts at
        // offset 36.
        pos += 32;
        // 用户名
        System.arraycopy(NetDataTypeTransform.stringToBytes(parentUserName), 0, btyes, pos,
                NetDataTypeTransform.stringToBytes(parentUserName).length);
        pos += 32;
        // 原密码
        System.arraycopy(NetDataTypeTransform.stringToBytes(parentPasswd), 0, btyes, pos,
                NetDataTypeTransform.stringToBytes(parentPasswd).length);
        pos += 32;
        // 新密码
        System.arraycopy(NetDataTypeTransform.stringToBytes(parentNewPasswd), 0, btyes, pos,
                NetDataTypeTransform.stringToBytes(parentNewPasswd).length);
        pos += 32;

        // 子用户名
        System.arraycopy(NetDataTypeTransform.stringToBytes(subUserName), 0, btyes, pos,
                NetDataTypeTransform.stringToBytes(subUserName).length);
        pos += 32;
        // 子用户密码
        System.arraycopy(NetDataTypeTransform.stringToBytes(subUserPasswd), 0, btyes, pos,
                NetDataTypeTransform.stringToBytes(subUserPasswd).length);
        pos += 32;
        // 子用户新密码
        System.arraycopy(NetDataTypeTransform.stringToBytes(subNewPasswd), 0, btyes, pos,
                NetDataTypeTransform.stringToBytes(subNewPasswd).length);
        pos += 32;

        // 用户的手机号
        System.arraycopy(NetDataTypeTransform.stringToBytes(cellPhone), 0, btyes, pos,
                NetDataTypeTransform.stringToBytes(cellPhone).length);
        pos += 32;

        // 用户的电子邮箱
        System.arraycopy(NetDataTypeTransform.stringToBytes(eMail), 0, btyes, pos,
                NetDataTypeTransform.stringToBytes(eMail).length);
        // After the ninth string slot pos is 292, where the four 4-byte integers begin.
        pos += 32;

        // 用户等级
        temp = NetDataTypeTransform.intToBytes(level);
        System.arraycopy(temp, 0, btyes, pos, 4);
        pos += 4;

        temp = NetDataTypeTransform.intToBytes(flag);
        System.arraycopy(temp, 0, btyes, pos, 4);
        pos += 4;

        // 验证码
        temp = NetDataTypeTransform.intToBytes(vcode);
        System.arraycopy(temp, 0, btyes, pos, 4);
        pos += 4;

        // 时间戳
        temp = NetDataTypeTransform.intToBytes(serviceTimeStamp);
        // This field ends at offset 308. pos is not advanced because nothing follows, and the
        // remaining bytes up to 640 stay zero.
        System.arraycopy(temp, 0, btyes, pos, 4);

        return btyes;

    }

}
