/*
 * Mutable holder for one decoded token record. OtpVerifier fills it from a 120-byte block and
 * writes it back into one, with data at bytes 2–51 and tail in the last 44. The constructor zeroes
 * all scalars and pre-fills tail with 55.
 */
package drarorix;

public final class OtpRecord {
  public short dataLength;
  /**
   * This is a fixed 50-byte buffer. OtpVerifier copies only the first dataLength bytes in or out.
   */
  public byte data[];
  public short checksum;
  public byte version;
  public byte digits;
  public byte algorithm;
  public byte keyLength;
  public byte flags;
  public long timestamp;
  public byte drift;
  public long lastCounter;
  public byte attempts;
  public byte mode;
  public byte timeStep;
  public byte status;
  public int window;
  public byte tail[];


  public OtpRecord() {
	dataLength = 0;
	data = new byte[50];
	checksum = 0;
	version = 0;  
	digits = 0;
	algorithm = 0;
	keyLength = 0;
	flags = 0;
	timestamp = 0;  
	drift = 0;
	lastCounter = 0;
	attempts = 0;
	mode = 0;
	timeStep = 0;
	status = 0;  
	window = 0;
	tail = new byte[44];
     for(int i1 = 0; i1 < 44; i1++) 
             tail[i1] = 55;
  }
}
