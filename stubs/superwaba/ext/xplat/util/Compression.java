package superwaba.ext.xplat.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the SuperWaba extension library's Compression class, which no registry serves.
 * Only grow is here: it unpacks zlib data through java.util.zip.
 */
public final class Compression {
	public static byte[] grow(byte[] data,int length) {
		InflaterInputStream in=new InflaterInputStream(new ByteArrayInputStream(data,0,length));
		ByteArrayOutputStream out=new ByteArrayOutputStream(length*4);
		byte[] buffer=new byte[512];
		try {
			int n;
			while((n=in.read(buffer))!=-1) { out.write(buffer,0,n); }
		}
		catch(IOException e) { throw new IllegalArgumentException("not zlib data: "+e.getMessage()); }
		return out.toByteArray();
	}
}
