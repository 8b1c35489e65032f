package taltafen.j2me;

/**
 * Background task that loads the positions resource for the reader's current file.
 */
public class  IOReader$PositionsLoader implements  Runnable {
				private final    IOReader reader;
				IOReader$PositionsLoader(IOReader r) {
					reader=r;
				}
				public void run() {
					  	IOReader.setPositionData(reader,
 																	IOReader.readBytes("/positions"+IOReader.getFileSuffix(reader)+".bin",8192,getClass())
 														);	
   						                                    // The flag is set after the data, so a waiting
   						                                    // findWord only proceeds once positionData is
   						                                    // assigned.
   						                                    IOReader.setPositionsLoaded(reader,true);
								}
}
