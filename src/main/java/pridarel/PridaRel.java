/*
 * MIDlet that drives the app. On first start it shows the splash screen and loads settings from
 * the "Telepat" record store. Activation and the stored password then decide which screen the
 * BitmapFont canvas opens on, and it sets the HttpClient host and connection mode. Screens call
 * back into it to store entered strings, read and save the "Contacts" and "Forms" lists, and send
 * requests. A request is encrypted by CodeCipher, keyed by the activation code, and runs on
 * HttpClient's own thread. Its outcome is read through serverResponse, which also swaps between
 * stream and http modes after a failure.
 */
package pridarel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.BitmapFont;
import unnamed.CodeCipher;
import unnamed.HttpClient;
import unnamed.SplashScreen;

public class PridaRel extends MIDlet {
  private BitmapFont mainForm;
  private SplashScreen splash;
  private CodeCipher cipher;
  private HttpClient httpClient;
  private boolean initialized = false;
  /**
   * Set when no connection type was stored, so the first successful response saves the mode that
   * worked into slot 6.
   */
  private boolean streamFallback = false;
  /**
   * Read from settings slot 2 and sent as the phone parameter of each request; CheckActivation
   * needs at least 9 characters here.
   */
  private String secretCode = "";
  private String phoneNumber = "";
  /**
   * Hex string derived from phoneNumber by CheckActivation; it is the cipher key for every
   * request, so it must be set before SendHttpRequest.
   */
  private String activationCode = "";
  private String password = "";
  private String connectionType;
  /**
   * Mirrors slot 6, where "0" means no connection type has been confirmed yet.
   */
  private String savedConnectionType;
  private String serverHost = "";
  /**
   * List data cached by readLists and handed out by getRmsData slots 1 to 6; these arrays stay
   * null until readLists runs.
   */
  private byte[] contactBytes;
  private byte[] contactLengths;
  private byte[] cardBytes;
  private byte[] cardLengths;
  private byte[] formBytes;
  private byte[] formLengths;


  public PridaRel() {
    splash = new SplashScreen();
  }

  
  /**
   * Runs once from startApp while the splash is shown. Slots 1 and 2 must be loaded before
   * CheckActivation, which reads phoneNumber and secretCode. The password is loaded only for an
   * activated install, and one longer than two characters opens screen 4 instead of 0.
   */
  private void initialize() {
    mainForm = new BitmapFont(this);
    cipher = new CodeCipher();
    httpClient = new HttpClient();
    loadStoredData(1);
    if (CheckActivation()) {
      loadStoredData(2);
      if (password.length() > 2)
        mainForm.showScreen(4);
      else
        mainForm.showScreen(0);
    } else {
      // not activated yet: reset the stored settings
      writeRecord("0", 1);
      // The slots are written 1 to 7 in ascending order because writeRecord appends when the store
      // is short, and this order makes each record ID match its slot.
      writeRecord("0", 2);
      writeRecord("0", 3);
      writeRecord("1|", 4);
      writeRecord("0", 5);
      writeRecord("0", 6);
      writeRecord("www.server.example", 7);
      mainForm.showScreen(3);
    }
    // Runs on both branches, so after a reset the host is read back from what was just written;
    // "0" means slot 7 was never written and falls back to the default host.
    serverHost = readRecord(7);
    if (serverHost.compareTo("0") == 0)
      serverHost = "www.server.example";
    httpClient.setHost(serverHost);
    savedConnectionType = readRecord(6);
    // Example: a fresh install stores "0" in slot 6, so the first request goes out in stream mode
    // with streamFallback set.
    if (savedConnectionType.compareTo("0") == 0 || savedConnectionType.compareTo("auto") == 0) {
      connectionType = "stream";
      savedConnectionType = "0";
      streamFallback = true;
    } else
      connectionType = savedConnectionType;
    httpClient.setMode(connectionType);
    initialized = true;
  }


  /**
   * The splash is made current before the slower initialize and then dropped. Later calls, such as
   * resuming after pauseApp, go straight to preparing and showing the main canvas.
   */
  public final void startApp() {
    if (!initialized) {
      Display.getDisplay(this).setCurrent(splash);
      initialize();
      splash = null;
    }
    mainForm.prepare();
    mainForm.resume();
    Display.getDisplay(this).setCurrent(mainForm);
  }


  public void pauseApp() {
    mainForm.pause();
  }


  public void destroyApp(boolean condition) {
  }


  /**
   * Lets screens end the MIDlet; notifyDestroyed is needed because the platform does not call
   * destroyApp when a MIDlet exits on its own.
   */
  public void quit() {
    destroyApp(false);
    notifyDestroyed();
  }


  /**
   * Persists a string a screen entered into settings slots 1 to 4; only slot 2 also updates the
   * in-memory secretCode, and other slot numbers are ignored.
   */
  public void enterString(String data, int slot) {
    if (slot == 1)
      writeRecord(data, 1);
    else if (slot == 2) {
      secretCode = data;
      writeRecord(secretCode, 2);
    } else if (slot == 3)
      writeRecord(data, 3);
    else if (slot == 4)
      writeRecord(data, 4);
  }


  /**
   * Changes only the in-memory values; nothing is written to the record store here.
   */
  public void setPhoneNum(String secretcode, String phoneNumber) {
    this.secretCode = secretcode;
    this.phoneNumber = phoneNumber;
  }


  /**
   * Exact, case-sensitive match against the password loaded by loadStoredData(2); before that call
   * the password is the empty string.
   */
  public boolean checkPassword(String test) {
    if (test.compareTo(password) == 0)
      return true;
    else
      return false;
  }


  /**
   * Opens the store, creating it if absent, and returns the record whose ID equals slot. A slot
   * past the record count gives "0", and any store error gives "", which the length checks in
   * loadStoredData reject.
   */
  private static String readRecord(int slot) {
    String data;
    RecordStore rms;
    try {
      rms = RecordStore.openRecordStore("Telepat", true);
      if (rms.getNumRecords() >= slot)
        data = new String(rms.getRecord(slot));
      else
        data = "0";
      rms.closeRecordStore();
    } catch (Exception e) {
      data = "";
    }
    return data;
  }


  /**
   * When the store has fewer records than slot, the data is appended under the next free ID rather
   * than at slot, so slots line up only if missing ones are written in ascending order. Returns
   * false on any store error.
   */
  private static boolean writeRecord(String buf, int slot)
                                  throws IllegalArgumentException {
    RecordStore rms;
    byte[] data;
    boolean done = false;
    try {
      rms = RecordStore.openRecordStore("Telepat", true);
      data = buf.getBytes();
      if (rms.getNumRecords() < slot)
        rms.addRecord(data,0,data.length);
      else
        rms.setRecord(slot,data,0,data.length);
      rms.closeRecordStore();
      done = true;
    } catch (Exception e) {}
    return done;
  }


  /**
   * Slots 1 to 6 return the arrays cached by readLists as they are. Slots 7, 9 and 10 read
   * settings slots 4, 2 and 1 and convert the string to bytes through mainForm. Any other slot
   * yields the bytes of "0".
   */
  public byte[] getRmsData(int slot) {
    if (slot == 1)
      return contactBytes;
    else if (slot == 2)
      return contactLengths;
    else if (slot == 3)
      return cardBytes;
    else if (slot == 4)
      return cardLengths;
    else if (slot == 5)
      return formBytes;
    else if (slot == 6)
      return formLengths;

    String value = "0";
    if (slot == 7)
      value = readRecord(4);
    else if (slot == 9)
      value = readRecord(2);
    else if (slot == 10)
      value = readRecord(1);
    byte[] valueBytes = new byte[value.length()];
    mainForm.stringToBytes(value,valueBytes,0,valueBytes.length);
    return valueBytes;
  }


  /**
   * Loads both list stores into the cached arrays. Contacts record 1 holds the item lengths and
   * record 2 the packed bytes; Forms records 1 and 2 hold the card pair, and 3 and 4 the form
   * pair. A store that cannot be opened leaves a one-byte zero lengths array and an empty bytes
   * array.
   */
  public void readLists() {
    byte[] record = {0};
    RecordStore contactsStore = null;
    RecordStore formsStore = null;
    int opened;

    opened = 0;
    try {
      contactsStore = RecordStore.openRecordStore("Contacts", true);
      opened = 1;
    } catch (RecordStoreException e) {}
    if (opened != 0) {
      try {
        // If a getRecord call fails, record keeps its previous content, which starts as {0}.
        record = contactsStore.getRecord(1);
      } catch (RecordStoreException e) {}
      contactLengths = new byte[record.length];
      System.arraycopy(record,0,contactLengths,0,contactLengths.length);
      try {
        record = contactsStore.getRecord(2);
      } catch (RecordStoreException e) {}
      contactBytes = new byte[record.length];
      System.arraycopy(record,0,contactBytes,0,contactBytes.length);
      try {
        contactsStore.closeRecordStore();
      } catch (RecordStoreException e) {}
    } else {
      contactLengths = new byte[]{0};
      contactBytes = new byte[0];
    }
    // Reset so the Forms reads start from {0} again rather than from the Contacts data.
    record = new byte[]{0};
    opened = 0;
    try {
      formsStore = RecordStore.openRecordStore("Forms", true);
      opened = 1;
    } catch (RecordStoreException e) {}
    if (opened != 0) {
      try {
        record = formsStore.getRecord(1);
      } catch (RecordStoreException e) {}
      cardLengths = new byte[record.length];
      System.arraycopy(record,0,cardLengths,0,cardLengths.length);
      try {
        record = formsStore.getRecord(2);
      } catch (RecordStoreException e) {}
      cardBytes = new byte[record.length];
      System.arraycopy(record,0,cardBytes,0,cardBytes.length);
      try {
        record = formsStore.getRecord(3);
      } catch (RecordStoreException e) {}
      formLengths = new byte[record.length];
      System.arraycopy(record,0,formLengths,0,formLengths.length);
      try {
        record = formsStore.getRecord(4);
      } catch (RecordStoreException e) {}
      formBytes = new byte[record.length];
      System.arraycopy(record,0,formBytes,0,formBytes.length);
      try {
        formsStore.closeRecordStore();
      } catch (RecordStoreException e) {}
    } else {
      cardLengths = new byte[]{0};
      cardBytes = new byte[0];
      formLengths = new byte[]{0};
      formBytes = new byte[0];
    }
  }


  /**
   * Type 1 writes the Contacts store. Types 2 and 3 write the Forms store's card pair (records 1
   * and 2) or form pair (records 3 and 4). lengths is packed into four big-endian bytes per entry
   * before the record pair is overwritten.
   */
  public void saveList(int type, int lengths[], byte[] record) {
    RecordStore rms = null;
    byte[] localBuf;
    byte[] buffer = {0};

    try {
      if (type == 1)
        rms = RecordStore.openRecordStore("Contacts", true);
      else
        rms = RecordStore.openRecordStore("Forms", true);
      // A new store gets one-byte placeholder records so setRecord has IDs to overwrite: two for
      // Contacts, four for Forms.
      if (rms.getNumRecords() == 0) {
        rms.addRecord(buffer,0,1);
        rms.addRecord(buffer,0,1);
        if (type > 1) {
          rms.addRecord(buffer,0,1);
          rms.addRecord(buffer,0,1);
        }
      }
    } catch (RecordStoreException e) {}
    // Nothing is saved if the store could not be opened.
    if (rms == null)
      return;
    // Example: lengths {300, 5} packs to 00 00 01 2C 00 00 00 05, eight bytes in all.
    localBuf = new byte[lengths.length*4];
    for(int i=0; i<lengths.length; i++) {
      localBuf[i*4] = (byte)(lengths[i]>>24);
      localBuf[i*4+1] = (byte)((lengths[i]>>16)&0xff);
      localBuf[i*4+2] = (byte)((lengths[i]>>8)&0xff);
      localBuf[i*4+3] = (byte)(lengths[i]&0xff);
    }
    try {
      if (type == 1) {
        rms.setRecord(1,localBuf,0,localBuf.length);
        rms.setRecord(2,record,0,record.length);
      } else if (type == 2) {
        rms.setRecord(1,localBuf,0,localBuf.length);
        rms.setRecord(2,record,0,record.length);
      } else if (type == 3) {
        rms.setRecord(3,localBuf,0,localBuf.length);
        rms.setRecord(4,record,0,record.length);
      }
      rms.closeRecordStore();
    } catch (RecordStoreException e) {}
  }


  /**
   * Requires a 10-character phone number and a secret code of at least 9 characters. A phone
   * number that does not parse as a long, or an empty derived code, also returns false. On success
   * activationCode holds the derived key as a side effect.
   */
  public boolean CheckActivation() {
    try {
      if (phoneNumber.length() != 10 || secretCode.length() < 9)
        return false;
      activationCode = CodeCipher.activationCode(Long.parseLong(phoneNumber));
    } catch (Exception e) {
      return false;
    }
    if (activationCode.length() == 0)
      return false;
    return true;
  }


  /**
   * Mask 1 loads the phone number and secret code, and mask 2 the password. A value shorter than
   * required is replaced by "0", which the later length checks reject.
   */
  private void loadStoredData(int mask) {
    String data;
    if (mask == 1) {
      if ((data = readRecord(1)).length() == 10)
        phoneNumber = data;
      else
        phoneNumber = "0";
      if ((data = readRecord(2)).length() > 8)
        secretCode = data;
      else
        secretCode = "0";
    } else if (mask == 2) {
      if ((data = readRecord(3)).length() > 2)
        password = data;
      else
        password = "0";
    }
  }


  /**
   * Switches from the default host name to the fixed numeric address and stores it in slot 7.
   * Later calls find a different value and return false until initialize resets slot 7.
   */
  public boolean changeConnectionIP() {
    if (readRecord(7).compareTo("www.server.example") == 0) {
      serverHost = "203.0.113.10";
      httpClient.setHost(serverHost);
      writeRecord("203.0.113.10", 7);
      return true;
    }
    return false;
  }


  /**
   * The request text is encrypted and hex-encoded, then the version tag is appended in clear. The
   * send runs on HttpClient's thread, so true only means it was started; callers poll
   * serverResponse for the result, which setRequest first resets to 0.
   */
  public boolean SendHttpRequest(String request) {
    cipher.setKey(activationCode);
    if ((request = cipher.transform(request)).length() == 0)
      return false;
    StringBuffer req = new StringBuffer();
    req.append(request);
    req.append("v=G2.0.L;");
    httpClient.setRequest(req.toString(), secretCode);
    httpClient.start();

    return true;
  }


  public void stopHttpRequest() {
    httpClient.stop();
  }


  /**
   * A result of -1 covers every failure, including short replies. ER replies give -1 minus the
   * parsed number: an ER with number 3 yields -4 and keeps the mode, while an ER with number 0
   * also gives -1 and swaps it. On a first success in fallback mode the working type is saved to
   * slot 6.
   */
  public int serverResponse() {
    int result;
    if ((result = httpClient.result) == -1)
      ConnectionFailed();
    else if (streamFallback) {
      savedConnectionType = connectionType;
      streamFallback = false;
      writeRecord(savedConnectionType, 6);
    }
    return result;
  }


  /**
   * Any type other than "stream" becomes "stream". Persisting the new type in slot 6 also means
   * the next start no longer enters fallback mode, since the slot is no longer "0".
   */
  public void ConnectionFailed() {
    // try the other connection type, if it fails next time retry first one
    if (connectionType.compareTo("stream") == 0)
      connectionType = "http";
    else // http
      connectionType = "stream";
    writeRecord(connectionType, 6);
    httpClient.setMode(connectionType);
  }


  /**
   * These pass-throughs read what HttpClient's last parse left behind; fields exist only after
   * parseResponseParameters has run for the current response.
   */
  public String serverResponseParameter(int index, int field) {
    return httpClient.getParameter(index, field);
  }


  public int numOfResponseParameters() {
    return httpClient.recordCount;
  }


  public String parsedResponseParameter(int index) {
    return httpClient.getField(index);
  }


  /**
   * recordType 1, 2 or 3 selects the field layout HttpClient uses: 7, 5 or 4 fields per record.
   */
  public void parseResponseParameters(int recordType) {
    httpClient.splitFields(recordType);
  }

}
