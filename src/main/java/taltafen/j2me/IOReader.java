/*
 * Looks up words in a packed dictionary read from application resources. Entries are
 * comma-separated lines with one field per language, stored compressed one after another across
 * block files of blockSize bytes. A positions file holds each entry's end offset, and for source
 * languages other than column 0 a sorted index maps search order to entry numbers. Both tables
 * load on background threads; findWord waits for them, binary-searches the flattened word and
 * records neighbouring word pairs for display. Decoded entries are cached by entry number until
 * refreshAll switches files.
 */
package taltafen.j2me;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import superwaba.ext.xplat.util.Compression;

public final class IOReader {
	/**
	 * Bytes per block file: an entry's start offset divided by this picks the file, and the
	 * remainder gives the start inside it.
	 */
	public static int blockSize=8000;
	private boolean indexesLoaded=false;
	private byte[] indexData;
	private boolean positionsLoaded=false;
	private byte[] positionData;
	private Preferences preferences;
	private String fileName;
	private String fileSuffix;
	private InputStream indexStream;
	/**
	 * Subtracted from every offset into positionData; refreshAll resets it to 0.
	 */
	private int positionBase=0;
	/**
	 * The open block stream is reused while reads stay in the same block and move forward; the two
	 * fields below track which block it is and how far it has been read.
	 */
	private InputStream blockStream;
	private int blockStreamPos=0;
	private int blockStreamIndex=0;
	/**
	 * Entry number of the last hit or insertion point; shiftWord moves it.
	 */
	private int currentIndex;
	public String previousWord;
	public String nextWord;
	/**
	 * Maps an entry number (Integer) to its decoded line, so search and wordPair can reread
	 * entries without decompressing them again.
	 */
	public Hashtable cache=new Hashtable();
	public IOReader(Preferences p) {
		super();
		preferences=p;
		refreshAll();
	}
	public final String findWord(String word) {
		// Polls every 150 ms until both background loads have set their flags, because the tables
		// are null before that.
		while(!(indexesLoaded && positionsLoaded)) {
			mySleep(150);
		}
		String translation=preferences.getTrans("Word not found.");
		String flatWord=  flat(word);
		int translationIndex;
	 	// Column 0 entries are stored in that column's order, so the entry count from preferences
	 	// bounds the search; other sources search the 2-byte index, whose entry count is half its
	 	// length rounded up.
	 	if(preferences.getFrom()==0) { translationIndex=search(flatWord,0,preferences.getNbWord()); }
		else  {
			translationIndex=search(flatWord,0,indexData.length/2 +indexData.length%2);
  	}
		if(translationIndex>=0) {
			try {
				String contentLine=readBlock(  positionOf(translationIndex)
 			                                );
				translation=getValueIn(contentLine,preferences.getTo());
				// previousWord walks back starting at the hit itself and nextWord walks forward
				// starting after it; both skip entries that have an empty field.
				previousWord=wordPair(translationIndex,true);
				nextWord=wordPair(translationIndex+1,false);
				currentIndex=translationIndex;
				if(translation==null || translation.equals("")){ translation=preferences.getTrans("Translation not found."); }
				else  {
					// A neighbour is dropped when it does not begin with the flattened search word
					// or when it repeats the hit: searching "cat" keeps a pair starting "category"
					// but not one starting "dog".
					if(previousWord!=null && (!previousWord.startsWith(flatWord)
 		                 || previousWord.equals(flatWord+" - "+translation))) { previousWord=null; }
						if(nextWord!=null && (!nextWord.startsWith(flatWord)
 		                 || nextWord.equals(flatWord+" - "+translation))) { nextWord=null; }
  	  }
			}
			catch(IOException e) { e.printStackTrace(); translation="Error: "+e.getMessage(); }
		}
		else  {
			// A miss comes back as -i-1, so -translationIndex-1 recovers i, the last entry
			// visited; the neighbours are the pairs around that point.
			previousWord=wordPair((-translationIndex)-1,true);
			nextWord=wordPair( (-translationIndex),false);
			currentIndex=(-translationIndex)-1;
  	}
		// Streams are closed after each lookup, while the cache keeps the decoded entries for the
		// next one.
		try {
			if(indexStream!=null) indexStream.close();
			indexStream=null;
			if(blockStream!=null) blockStream.close();
			blockStream=null;
  	}
		catch(IOException e) { e.printStackTrace(); }
		return translation;
	}
	/**
	 * Binary search over the half-open range [fromIndex, toIndex): each step reads the middle
	 * entry and compares the word with its flattened source field. For [0,10) it checks entry 5,
	 * then [0,5) at 2 if the word is smaller, and so on. An unreadable entry gives -1.
	 */
	private int search(String word,int fromIndex,int toIndex) {
		int index=(fromIndex+toIndex)/2;
		int position=positionOf(index);
		String contentLine=null;
		try { contentLine=readBlock(position); }
		catch(IOException e) { return -1; }
		int cp;
		if((cp=word.compareTo(flat(
		                             getValueIn(contentLine,preferences.getFrom())
 	                              )
 	                   )
 	    )==0) { return index; }
		else  {
			// index equals fromIndex only once the range holds a single entry, so a mismatch there
			// means the word is absent.
			if(index==fromIndex) { return -index-1; }
			else if(cp<0) { return search(word,fromIndex,index); }
			else          { return search(word,index,toIndex);   }
		}
	}
	public final String getPreviousWord() { return previousWord; }
	public final String getNextWord()     { return nextWord; }
	/**
	 * Steps from index, backward or forward, until an entry has both fields
	 * non-empty, then returns "left - right". Returns null when no entry up to that end has both.
	 */
	private String wordPair(int index,boolean backward) {
		try {
			int i=index;
			int nb=preferences.getNbWord();
			String left="";
			String right="";
			// Both fields start empty, so the body runs at least once when index is in range; the
			// check at the top stops the loop once the last entry read had both fields.
			while((backward && i>=0) || (!backward && i<nb)) {
				if(!(left.equals("") || right.equals(""))) break;
				String contentLine=readBlock(positionOf(i));
				left=  getValueIn(contentLine,preferences.getFrom());
				right= getValueIn(contentLine,preferences.getTo());
				if(backward) i--; else i++;
			}
			// Also returns null when index starts outside the range, since nothing was read.
			if(left.equals("") || right.equals("")) return null;
			return (left+" - "+right);
		}
		catch(IOException e) { e.printStackTrace(); return null; }
	}
	/**
	 * Moves the current entry one step up (up=true) or down and recomputes both neighbour pairs
	 * around it.
	 */
	public final void shiftWord(boolean up) {
		int add=up?-1:1;
		previousWord=wordPair(currentIndex+add,true);
		nextWord=    wordPair(currentIndex+add+1,false);
		currentIndex=currentIndex+add;
	}
	/**
	 * Returns field i of a comma-separated line. For "chat,cat,gato" and i=1, offset moves past
	 * the first comma to 5 and the next comma is at 8, giving "cat". The last field runs to the
	 * end of the line.
	 */
	public static final String getValueIn(String contentLine,int i) {
		int offset=0;
		for(int j=0; j!=i; j++) { offset=  contentLine.indexOf(",",offset)+1; }
		int index;
		if((index=contentLine.indexOf(",",offset))==-1) return contentLine.substring(offset);
		else return contentLine.substring(offset,index);
	}
	/**
	 * Builds the comparison key: drops a leading "to ", lowercases the whole string once any ASCII
	 * capital is seen, and replaces the listed accented lowercase letters with a plain letter at
	 * the same index. "to Café" becomes "Café", then "café" at the "C", then "cafe" at the "é".
	 */
	public static final String flat(String s) {
		String flattened=s;
		// s is reassigned too, so indexes into s and flattened stay aligned.
		if(s.startsWith("to ")) { s=flattened=flattened.substring(3); }
		for(int i=0,m=s.length(); i<m; i++) { char c;
			if((   
				  (c=s.charAt(i))<'a' || c>'z')) {
				if(c>='A' && c<='Z') flattened=
 				flattened.toLowerCase();
				if( c=='á' ||  c=='à' ||  c=='â' ||  c=='ä'
 				 || c=='ã' ||  c=='å') flattened=
 				setChar(flattened,'a',i); // à á â ã ä å
				if( c=='ß') flattened=  setChar(flattened,'b',i); // ß 
				if( c=='ç' ||  c=='č') flattened=
 				setChar(flattened,'c',i); // ç č
				if( c=='ď') flattened=  setChar(flattened,'d',i); // ď 
				if( c=='é' ||  c=='è' ||  c=='ê' ||  c=='ë'
 				 || c=='ě') flattened=  setChar(flattened,'e',i); // é è ê ë ě 
				if( c=='í' ||  c=='ì' ||  c=='î' ||  c=='ï')
 				flattened=
 				setChar(flattened,'i',i); // í ì î ï 
				if( c=='ñ' ||  c=='ň') flattened=
 				setChar(flattened,'n',i); // ñ ň 
				if( c=='ó' || c=='ô' || c=='ö' || c=='õ'
 				 || c=='ø') flattened=  setChar(flattened,'o',i); // ó ô ö õ ø 
				if( c=='ř') flattened=  setChar(flattened,'r',i); // ř 
				if( c=='š') flattened=  setChar(flattened,'s',i); // š 
				if( c=='ú' || c=='ù' || c=='û' || c=='ü'
 				 || c=='ů') flattened=  setChar(flattened,'u',i); // ú ù û ü ů 
				if( c=='ý' || c=='ÿ') flattened=
 				setChar(flattened,'y',i); // ý ÿ 
				if( c=='ž') flattened=  setChar(flattened,'z',i); // ž 
			} 
  	} return flattened;
 	
	}
	/**
	 * Returns x with the character at index i replaced by c; ("cafe", 'o', 3) gives "cafo".
	 */
	public static final String setChar(String x,char c,int i) {
		if(i==x.length()-1) {
			x=x.substring(0,i)+c;
		}
		else  {
			x=x.substring(0,i)+c+x.substring(i+1);
		}
		return x;
	}
	/**
	 * With source 0 the entry number is the search index itself; otherwise it is read as a
	 * big-endian 2-byte value from indexData, so an index can address at most 65536 entries.
	 */
	private int positionOf(int i) {
		if(preferences.getFrom()==0) return i;
		return decodeInt(  indexData[i*2],indexData[i*2+1]
 		                );
	}
	// Reads and decompresses the entry at the given position; positions hold 3-byte end offsets, entry 0 starts at 0
	private String readBlock(int position) throws IOException  {
		if(cache.get(new Integer(position))!=null) { return (String)(cache.get(new Integer(position))); }
		int start=0;
		int size=0;
		// Entry 0 begins at offset 0, so its size is its stored end offset.
		if(position==0) size=  decodeInt3(  positionData[0],positionData[1],positionData[2]
 		                                  );
		else  {
			// Entry n (n>0) starts at entry n-1's end, stored at byte (n-1)*3, and ends at its own
			// end three bytes later; for n=2, bytes 3-5 give the start and bytes 6-8 the end.
			int pos=(position-1)*3-positionBase;
			start=  decodeInt3(  positionData[pos],
		                 	                      positionData[pos+1],
		                                       positionData[pos+2]
 			);
			int end=  decodeInt3(  positionData[pos+3],
		                 	                      positionData[pos+4],
		                                       positionData[pos+5]
 			);
			size=end-start;
  	}
		int blockNb=start/blockSize;
		int offset=start%blockSize;
		byte[] bytes=new byte[size];
		// An entry that crosses a block boundary is read in two parts: with start 7990 and size
		// 30, 10 bytes come from the end of block 0 and 20 from the start of block 1.
		if(blockSize-offset<size) {
			readChunk(offset,blockNb,bytes,
 		 		           0,blockSize-offset);
			readChunk(0,blockNb+1,bytes,blockSize-offset,size-(blockSize-offset));
		}
		else { readChunk(offset,blockNb,bytes,0,size); }
		bytes=Compression.grow(bytes,bytes.length);
		String chunk=null;
		try {
			chunk=new String(bytes,"UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			// Falls back to the platform default encoding when UTF-8 is unsupported.
			chunk=new String(bytes);
		}
  	cache.put(new Integer(position),chunk);
		return chunk;
	}
	private void readChunk(int offset,int blockNb,byte[] bytes,int destOffset,int len) throws IOException  {
		// Reopens the block resource when none is open, when the block differs, or when the read
		// lies behind the current position, since the stream only moves forward.
		if(blockStream==null || offset<blockStreamPos || blockStreamIndex!=blockNb) {
			if(blockStream!=null) blockStream.close();
			blockStream=getClass().getResourceAsStream("/"+fileName+"_"+blockNb+".bin");
			blockStreamPos=0;
			blockStreamIndex=blockNb;
  	}
		DataInputStream in=new DataInputStream(blockStream);
		in.skipBytes(offset-blockStreamPos);
		in.readFully(bytes,destOffset,len);
		// Records how far the stream has advanced, so the next read in the same block skips only
		// the difference.
		blockStreamPos=offset+len;
	}
	public final void refreshAll() {
	  if(indexStream!=null) try { indexStream.close(); } catch(IOException e) { }
		indexStream=null;
		positionBase=0;
	  if(blockStream!=null) try { blockStream.close(); } catch(IOException e) { }
		blockStream=null;
		blockStreamPos=0;
 	  blockStreamIndex=0;
		// Decoded entries belong to the file they came from.
		cache.clear();
		// Open file 0 uses the "vocab" block files with no suffix on the index and position names;
		// any other choice takes its name from getOpenFiles for the block files and adds "_name"
		// as the suffix.
		if(preferences.getOpenFile()==0) {
  		fileName= "vocab";
  	  fileSuffix="";
  	}
  	else  {
  		fileName=preferences.getOpenFiles()[preferences.getOpenFile()];
  	  fileSuffix="_"+fileName;
  	}
  	positionsLoaded=false;
  	// Both tables reload on background threads, and findWord waits on their flags.
  	loadIndexes(preferences.getFrom());
  	loadPositions();
	}
	public final void  loadIndexes(final int from) {
		indexesLoaded=false;
		// Column 0 needs no index, since entries are stored in its order.
		if(from==0) { indexData=null;
		                    indexesLoaded=true; return; }
		Thread t=new Thread(new Runnable() {
 				// Index resources are named by file suffix and source column; the flag is set only
 				// after indexData has been assigned.
 				public void run() {  indexData=  readBytes("/sorted_indexes"+fileSuffix+"_"+from+".bin",8192,getClass());
		                    indexesLoaded=true; }   
		});	
		t.start();
	}
	public final void  loadPositions() {	  	positionsLoaded=false;
		Thread t=new Thread(new PositionsLoader());	
		t.start();
	}
	private class PositionsLoader implements Runnable {
		public void run() {
			positionData=readBytes("/positions"+fileSuffix+".bin",8192,getClass());
			positionsLoaded=true;
		}
	}
	/**
	 * Joins two bytes as an unsigned big-endian value: 0x01 and 0x2C give 300.
	 */
	public final static int decodeInt(byte a,byte b) {
		return ((a<0?256+a:a)<<8)|
		       (b<0?256+b:b);
	}
	/**
	 * Joins three unsigned big-endian bytes: 0x00, 0x1F and 0x40 give 8000.
	 */
	public final static int decodeInt3(byte a,byte b,byte c) {
		return ((a<0?256+a:a)<<16)|
		       ((b<0?256+b:b)<<8) |
		       (c<0?256+c:c);
	}
	/**
	 * Reads a whole resource through a buffer of size bytes into one array; returns null on an I/O
	 * error.
	 */
	public final static byte[]  readBytes(  String resName,int size,Class c
 		                                  ) {
		try
	    {
				InputStream stream=c.getResourceAsStream(resName);
	      ByteArrayOutputStream byteStream=
				                                       new ByteArrayOutputStream(size);
       byte[] buffer=   new byte[size];
      int nbRead=0;
	    while((nbRead=stream.read(buffer))!=-1) { byteStream.write(buffer,0,nbRead); }
      stream.close();
      return byteStream.toByteArray();
  	                                                              }
  	catch(IOException e) { return null; }
	}
	/**
	 * wait needs this object's monitor, hence the synchronized block; it returns after millis or
	 * on an earlier notify.
	 */
	private void mySleep(long millis) {
	  synchronized(this) {    try {  wait(millis);                }
	    catch(InterruptedException e) { e.printStackTrace(); }       }
	}
}
