/*
 * Serializes primitives, strings, byte arrays and objects implementing IByteReadWrite to or from a
 * file, an in-memory buffer, or caller-supplied streams. The same readWrite call serves both
 * saving and loading, so one field sequence describes the format in both directions. The write
 * flag is set at construction and fixes the direction. Each readWrite wraps its value in a
 * ByteObject and hands it to rw, which picks the stream pair by stream type. In file mode open
 * must run before any readWrite, because the file streams are created only there, and close must
 * run afterwards.
 */
package com.jalrator.rfidlib.bytes;

import com.jalrator.rfidlib.comm.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

//通过此辅助类,可以实现二进制的读写操作
public class ByteFile	
{
	private static final boolean DEBUG=true;	
	enum StreamType
	{
		STREAM_TYPE_FILE,
		STREAM_TYPE_BYTE,
		STREAM_TYPE_USER
	}
	
	/**
	 * Each constructor overwrites this value, and rw uses it to choose which stream pair below to
	 * use.
	 */
	private StreamType	streamType=StreamType.STREAM_TYPE_BYTE;
	private File file;
	private FileOutputStream	fos;
	private FileInputStream		fis;
	private ByteArrayOutputStream bos;
	private ByteArrayInputStream bis;
	private OutputStream		xos;
	private InputStream			xis;
	
	/**
	 * Fixed at construction, so every readWrite call on this object goes in the same direction.
	 */
	private boolean write=false;//false -read,true-write
	
	/**
	 * Formats each byte as two lowercase hex digits followed by a comma, so {1, -1} becomes
	 * "01,ff,", with the trailing comma kept.
	 */
	public static String dump(byte[] data)
	{
		StringBuilder sb=new StringBuilder();
		for (byte b : data)
		{
			sb.append(String.format("%02x,", b));
		}
		return sb.toString();
	}
	
	public ByteFile(String file,boolean write)
	{
		this.file=new File(file);
		this.write=write;
		this.streamType=StreamType.STREAM_TYPE_FILE;
	}
	
	/**
	 * In write mode data is ignored and size only sets the initial buffer capacity; in read mode
	 * only the first size bytes of data are read.
	 */
	public ByteFile(byte[] data, int size, boolean write)
	{
		this.write=write;
		if (write)
		{
			bos=new ByteArrayOutputStream(size);
		}else
		{
			bis=new ByteArrayInputStream(data, 0, size);
		}
		this.streamType=StreamType.STREAM_TYPE_BYTE;
	}
	public ByteFile(byte[] data)
	{
		//此流只能读构造(从原始到ObjectArray),不能直接写(因为写的长度一般不知道)
		this.write=false;
		bis=new ByteArrayInputStream(data);
		this.streamType=StreamType.STREAM_TYPE_BYTE;
	}
	/**
	 * rw touches only the stream that matches write, and close never closes these streams, so the
	 * caller keeps ownership of them.
	 */
	public ByteFile(InputStream fis,OutputStream fos,boolean write)
	{
		this.write=write;
		this.xis=fis;
		this.xos=fos;		
		this.streamType=StreamType.STREAM_TYPE_USER;
	}		
	/**
	 * Releases the file streams if the object is collected without close having been called.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		close();
	}
	/**
	 * Only file mode creates a stream here; the other modes return true at once. A missing file
	 * prints the stack trace and returns false, leaving the stream null.
	 */
	public synchronized boolean open()
	{
		if (file!=null)
		{
			System.err.println("读写文件:" + file.getPath() );
		}
		if (streamType==StreamType.STREAM_TYPE_FILE)
		{
			if (write)
			{
				try
				{
					fos=new FileOutputStream(file);
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
					return false;
				}
			}else
			{
				try
				{
					fis=new FileInputStream(file);
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Nulls each file stream after closing it, so a second close does nothing; byte and user
	 * streams are left untouched.
	 */
	public synchronized void close()
	{
		if (fos!=null)
		{
			try
			{
				fos.flush();
				fos.close();
			} catch (IOException e)
			{
			
				e.printStackTrace();
			}
			fos=null;
		}		
		if (fis!=null)
		{			
			try
			{
				fis.close();
			} catch (IOException e)
			{
			
				e.printStackTrace();
			}
			fis=null;
		}
	}
	public boolean isWrite()
	{
		return write;
	}
	
	/**
	 * Write mode sends bo.toBytes() as one block. Read mode rebuilds that layout in three parts:
	 * the type byte, then a 4-byte length only when the object needs one, then the payload.
	 * bytesToMix joins the parts and fromBytes decodes them into bo. IO errors are printed, not
	 * rethrown.
	 */
	private synchronized ByteObject rw(ByteObject bo)
	{
		byte t[]=new byte[1];
		byte s[]=new byte[4];
		byte d[]=null;
		int len,obj_len;		
		InputStream fis=null;
		OutputStream fos=null;
		
		len=bo.getSize();
		// For values with no length prefix, the payload is the size minus the type byte, so a
		// getSize of 5 reads 4 payload bytes.
		obj_len=len-1;
		if (streamType==StreamType.STREAM_TYPE_FILE)
		{
			fis=this.fis;
			fos=this.fos;
		}else if (streamType==StreamType.STREAM_TYPE_BYTE)
		{
			fis=this.bis;
			fos=this.bos;
		}else if (streamType==StreamType.STREAM_TYPE_USER)
		{
			fis=this.xis;
			fos=this.xos;
		}else
		{
			return bo;
		}		
		if (write)
		{				
			try
			{
				fos.write(bo.toBytes());				
			} catch (IOException e)
			{
			
				e.printStackTrace();
			}
		}else
		{						
			try
			{
				fis.read(t);					
				if (bo.isNeedSize())
				{
					// The length prefix replaces obj_len; copyOf pads it with zeros to 4 bytes if
					// the stream ended early.
					s=Arrays.copyOf(readBytes(fis, 4), 4);
					obj_len=ByteObject.bytesToInt(s,0);
				}else
				{
					s=null;
				}
				if (obj_len>0)
				{
					d=readBytes(fis, obj_len);
					// A short read of a fixed-size value is zero-padded to obj_len so decoding
					// sees the expected length; length-prefixed data is left short.
					if (d.length<obj_len && !bo.isNeedSize())
					{
						d=Arrays.copyOf(d, obj_len);
					}
				}else
				{
					d=null;
				}
			} catch (IOException e)
			{
			
				e.printStackTrace();
			}		
			byte data[]=ByteObject.bytesToMix(t,s,d);
			// When the joined bytes are empty, bo keeps its constructed value and only an error
			// message is printed.
			if (data.length>0)
			{
				bo.fromBytes(data, 0);
			}else
			{
				System.err.println("错误:读取空间不够!");
			}
		}
		return bo;
	}
	/**
	 * Reads until len bytes arrive or the stream ends, in chunks of at most 8192 bytes, so len
	 * 20000 takes reads of 8192, 8192 and 3616. The result is shorter than len at end of stream.
	 */
	private static byte[] readBytes(InputStream in, int len) throws IOException
	{
		byte buf[]=new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out=new ByteArrayOutputStream(buf.length);
		int remaining=len;
		while (remaining>0)
		{
			int n=in.read(buf, 0, Math.min(remaining, buf.length));
			if (n<0)
			{
				break;
			}
			out.write(buf, 0, n);
			remaining-=n;
		}
		return out.toByteArray();
	}
	public boolean readWrite(boolean yesno)
	{
		// In read mode the argument only selects the ByteObject type, and the result comes from
		// the object rw filled; a type mismatch is printed, not thrown.
		ByteObject bo=this.rw(new ByteObject(yesno));
		if (!bo.checkType(yesno))
		{
			System.err.println("类型错误(BOOL:"+bo.getType()+")");
		}
		return bo.getBool();
	}
	public byte readWrite(byte b)
	{
		ByteObject bo=this.rw(new ByteObject(b));
		if (!bo.checkType(b))
		{
			System.err.println("类型错误(BYTE:"+bo.getType()+")");
		}
		return bo.getByte();

	}
	public char readWrite(char c)
	{
		ByteObject bo=this.rw(new ByteObject(c));
		if (!bo.checkType(c))
		{
			System.err.println("类型错误(CHAR:"+bo.getType()+")");
		}
		return bo.getChar();
	}
	public short readWrite(short s)
	{
		ByteObject bo=this.rw(new ByteObject(s));
		if (!bo.checkType(s))
		{
			System.err.println("类型错误(SHORT:"+bo.getType()+")");
		}
		return bo.getShort();
	}
	public int readWrite(int i)
	{
		ByteObject bo=this.rw(new ByteObject(i));		
		if (!bo.checkType(i))
		{
			System.err.println("类型错误(INT:"+bo.getType()+")");
		}
		return bo.getInt();
	}
	public long readWrite(long l)
	{
		ByteObject bo=this.rw(new ByteObject(l));
		if (!bo.checkType(l))
		{
			System.err.println("类型错误(LONG:"+bo.getType()+")");
		}
		return bo.getLong();
	}
	public float readWrite(float f)
	{
		ByteObject bo=this.rw(new ByteObject(f));
		if (!bo.checkType(f))
		{
			System.err.println("类型错误(FLOAT:"+bo.getType()+")");
		}
		return bo.getFloat();
	}
	public double readWrite(double d)
	{
		ByteObject bo=this.rw(new ByteObject(d));
		if (!bo.checkType(d))
		{
			System.err.println("类型错误(DOUBLE:"+bo.getType()+")");
		}
		return bo.getDouble();
	}
	public String readWrite(String s)
	{
		ByteObject bo=this.rw(new ByteObject(s));
		if (!bo.checkType(s))
		{
			System.err.println("类型错误(STRING:"+bo.getType()+")");
		}
		return bo.getString();
	}
	public byte[] readWrite(byte[] a)
	{
		ByteObject bo=this.rw(new ByteObject(a));
		if (!bo.checkType(a))
		{
			System.err.println("类型错误(ARRAY:"+bo.getType()+")");
		}
		return bo.getByteArray();
	}
	
	public ByteObject readWrite(ByteObject bo)
	{
		// Returns the new ByteObject built from bo, not bo itself.
		return this.rw(new ByteObject(bo));
	}
	
	public <T extends IByteReadWrite> T readWrite(T br)
	{
		// The object calls readWrite back for each of its fields, so keeping the same call order
		// in that method keeps saving and loading symmetric.
		if (br!=null)
		{
			br.OnReadWrite(this);
		}else
		{
			System.err.println("错误:读写对象为空!");
		}	
			
		return br;
	}
	
	public int readWrite(List<IByteReadWrite> brl)
	{	
		// Returns the list size, or 0 for a null list.
		int sz=0;
		if (brl!=null)
		{
			sz=brl.size();
			for (IByteReadWrite br : brl)
			{
				br.OnReadWrite(this);
			}
		}else
		{
			System.err.println("读写对象为空!");
		}
		return sz;
	}
	
	public void attachSetting(Context context,boolean bSave)
	{
		
	}
	
	public byte[] getWriteBuffer()	
	{
		// Returns everything written to the in-memory buffer so far; file and user modes return
		// null.
		if (this.streamType==StreamType.STREAM_TYPE_BYTE)
		{
			return this.bos.toByteArray();
		}else
		{
			return null;
		}
		
	}
}
