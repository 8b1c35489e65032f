import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.Deflater;

import taltafen.j2me.IOReader;

/**
 * Build step: packs each dictionary source NAME.txt into the resources IOReader and Preferences
 * read. Lines starting with '{' are header tags, the other lines are entries "col0,col1,...".
 * "vocab" is the built-in dictionary (headers.txt, positions.bin, vocab_N.bin,
 * sorted_indexes_K.bin); any other NAME gives headers_NAME.txt, positions_NAME.bin, NAME_N.bin
 * and sorted_indexes_NAME_K.bin.
 * Usage: java -cp CLASSES DictionaryPacker.java SOURCE_DIR OUTPUT_DIR
 */
public class DictionaryPacker {
	public static void main(String[] args) throws IOException {
		try(Stream<Path> sources=Files.list(Path.of(args[0]))) {
			// Only .txt files are packed. The cast lets the stream be walked by for-each, so
			// pack's IOException passes out of main.
			for(Path source : (Iterable<Path>)sources.filter(p -> p.toString().endsWith(".txt"))::iterator) {
				pack(source,Path.of(args[1]));
			}
		}
	}
	static void pack(Path source,Path out) throws IOException {
		String name=source.getFileName().toString().replace(".txt","");
		String suffix=name.equals("vocab")?"":"_"+name;
		List<String> tags=new ArrayList<>();
		List<String> entries=new ArrayList<>();
		for(String line : Files.readAllLines(source,StandardCharsets.UTF_8)) {
			if(line.startsWith("{")) tags.add(line);
			else if(!line.isEmpty()) entries.add(line);
		}
		int count=entries.size();
		// Counts go in two bytes, and each header line ends in '\n', so a count byte of 10 would
		// split the last line. For example, 266 gives bytes 1 and 10, and 2560 gives 10 and 0.
		if(count>0xFFFF || count%256=='\n' || count/256=='\n') throw new IllegalStateException(name+": entry count "+count+" can't be stored");
		// Column 0 is searched in stored order.
		entries.sort(byColumn(0));
		ByteArrayOutputStream data=new ByteArrayOutputStream();
		ByteArrayOutputStream positions=new ByteArrayOutputStream();
		for(String entry : entries) {
			data.write(compress(entry.getBytes(StandardCharsets.UTF_8)));
			int end=data.size();
			// Each entry's end offset, 3 bytes big-endian. Its start is the previous end, or 0 for
			// the first. For example, 70000 gives 1, 17, 112.
			positions.write(new byte[] { (byte)(end>>16),(byte)(end>>8),(byte)end });
		}
		byte[] all=data.toByteArray();
		// Blocks are cut every blockSize bytes, not at entry ends, so an entry can run on into the
		// next file.
		for(int n=0; n*IOReader.blockSize<all.length; n++) {
			int from=n*IOReader.blockSize;
			Files.write(out.resolve(name+"_"+n+".bin"),java.util.Arrays.copyOfRange(all,from,Math.min(all.length,from+IOReader.blockSize)));
		}
		Files.write(out.resolve("positions"+suffix+".bin"),positions.toByteArray());
		// Columns are counted on the first entry, so a source with no entries throws here.
		// Trailing empty columns count, since split has limit -1.
		int columns=entries.get(0).split(",",-1).length;
		for(int k=1; k<columns; k++) {
			List<Integer> order=new ArrayList<>();
			for(int i=0; i<count; i++) order.add(i);
			Comparator<String> byK=byColumn(k);
			order.sort((a,b) -> byK.compare(entries.get(a),entries.get(b)));
			ByteArrayOutputStream index=new ByteArrayOutputStream();
			// Entry numbers in column k order, two bytes each, big-endian. The count limit of
			// 0xFFFF keeps every number in range.
			for(int i : order) { index.write(i>>8); index.write(i); }
			Files.write(out.resolve("sorted_indexes"+suffix+"_"+k+".bin"),index.toByteArray());
		}
		// Line 0 is the register record (no ';': not registered), line 1 the settings from, to,
		// openFile, uiLg; line 2 is not read; the last line is the entry count.
		ByteArrayOutputStream header=new ByteArrayOutputStream();
		header.write(("Not registered\n").getBytes(StandardCharsets.UTF_8));
		header.write(new byte[] { 0,1,0,0,'\n' });
		header.write((name+"\n").getBytes(StandardCharsets.UTF_8));
		for(String tag : tags) header.write((tag+"\n").getBytes(StandardCharsets.UTF_8));
		header.write(new byte[] { (byte)(count>>8),(byte)count,'\n' });
		Files.write(out.resolve("headers"+suffix+".txt"),header.toByteArray());
	}
	static Comparator<String> byColumn(int k) {
		// Keys compare after IOReader.flat, so "Café Crème" sorts as "cafe creme", the form the
		// reader searches in.
		return Comparator.comparing(entry -> IOReader.flat(IOReader.getValueIn(entry,k)));
	}
	static byte[] compress(byte[] bytes) {
		Deflater deflater=new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(bytes);
		deflater.finish();
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		byte[] buffer=new byte[512];
		while(!deflater.finished()) { out.write(buffer,0,deflater.deflate(buffer)); }
		// end frees the deflater's native memory at once rather than at collection.
		deflater.end();
		return out.toByteArray();
	}
}
