/*
 * Sends one request, or a chain of requests, to a web service over HTTP, showing a loading dialog
 * and then any error message. Callers add endpoints and parameters with addEndpoint(), call
 * connect() to open the connection and build the loading dialog, then run this object on a thread.
 * run() sends the parameters plus client identifiers, waits on the Transport and leaves a result
 * code in state. The UI side polls getState() or finished, draws through paint() and reads
 * getResponse() after success, while failures are also counted in DCTreat's static flags through
 * setError().
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ServiceRequest
  implements Runnable
{
  /**
   * Indexed by endpointIndex; messageIds holds, at the same index, the id of the text shown while
   * that request runs.
   */
  public static final String endpoints[] = { "reg/newAccount", "account/login", "account/validateAccountWithPhoneNumber", "avatar/getAvatar", "cafe/joinCafe", "avatar/createAvatar", "cafe/getCafe", "avatar/updateAvatar", "stats/reportStats", "cafe/createCafe", "cafe/joinCafe", "misc/getHotChocolate", "cafe/getTrophyNames", "stats/getLeaderBoardList", "stats/getLeaderBoard", "account/login", "account/isAccountValidated", "avatar/getAvatar" };
  private int messageIds[] = { 390, 391, 392, 395, 397, 395, 395, 394, 394, 396, 397, 395, 395, 398, 398, 392, 392, 393 };
  /**
   * Built by the first constructor call that finds it unset, then shared by all requests.
   */
  public static String baseUrl;
  public int endpointIndex;
  public boolean finished;
  /**
   * Holds up to six endpoint paths; a seventh addEndpoint() call overflows it.
   */
  private String pathChain[];
  private Hashtable params;
  private int pathCount;
  private Transport transport;
  private HttpConnection connection;
  public int returnCode;
  private Menu messageDialog;
  private Menu loadingDialog;
  private static Sprite listener;
  /**
   * 0 success, 2 running, 4 exception, 5 no completed response, 6 connect failure, 7 empty result,
   * 8 nonzero retc, 9 cancelled by the user.
   */
  public int state;
  private boolean messageShown;
  /**
   * State as of the last key press or failed connect; paint() chooses which dialog to draw from
   * it.
   */
  private int lastState;
  
  public ServiceRequest() {
    this.endpointIndex = -1;
    this.pathChain = new String[6];
    this.pathCount = 0;
    this.params = new Hashtable();
    String s;
    if (baseUrl == null || baseUrl.equals("")) {
      if ((s = Resources.strings[12]) != null) {
        Transport.host = s.substring(s.lastIndexOf('.', s.lastIndexOf('.') - 1) + 1).toUpperCase();
        if (Transport.host.indexOf(':') > -1)
          Transport.host = Transport.host.substring(0, Transport.host.indexOf(':'));
        baseUrl = new StringBuffer().append(s).append("services/adapter/").append("1061").append("/").toString();
      }
    }
  }
  
  public final void addEndpoint(int index, Hashtable hashtable) {
    // Only the first endpoint chooses the URL and the loading text; later ones only join the
    // chain.
    if (this.endpointIndex == -1)
      this.endpointIndex = index;
    this.pathChain[this.pathCount] = endpoints[index];
    this.pathCount++;
    
    String key;
    for (Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements(); 
        this.params.put(key, hashtable.get(key))) {
      key = (String)enumeration.nextElement();
    }
  }
  
  /**
   * Returns 0 once the connection is open and the loading dialog is built. Otherwise it returns -1
   * with state 6 and an error message already prepared; only the non-security failures are counted
   * through setError().
   */
  public final int connect() {
    try {
      this.connection = (HttpConnection)Connector.open(new StringBuffer().append(baseUrl).append(endpoints[this.endpointIndex]).toString());
      this.transport = new Transport(this.connection, null, null);
      String text = Resources.getString(this.messageIds[this.endpointIndex]);
      
      this.loadingDialog = null;
      this.loadingDialog = new Menu();
      this.loadingDialog.setup(2, 2, 3);
      if (listener != null) {
        this.loadingDialog.setItem(0, 1, null, listener, 0);
      }
      this.loadingDialog.setItem(1, 1, text, (Image[])null, 0);
      
      this.loadingDialog.setAnchor(11, 1);
      this.loadingDialog.layout(Resources.canvas.getWidth(), Resources.canvas.getHeight());
      
      return 0;
    } catch (SecurityException e) {
      showMessage(339, Resources.getString(340));
      this.state = 6;
    } catch (ConnectionNotFoundException e) {
      ServiceRequest.setError();
      this.state = 6;
      showMessage(339, Resources.getString(342));
    } catch (Exception e) {
      ServiceRequest.setError();
      this.state = 6;
      showMessage(339, Resources.getString(342));
    } 
    this.lastState = this.state;
    return -1;
  }
  
  public final synchronized void run() {
    try {
      this.state = 2;
      
      Hashtable table = new Hashtable();
      // With one endpoint the params table itself is sent, so the identifiers below are added to
      // it as well.
      if (this.pathCount > 1) {
        // several endpoints are sent together as one chained request
        String chain[] = new String[this.pathCount];
        for (int k = 0; k < this.pathCount; k++)
          chain[k] = new StringBuffer().append("/").append(this.pathChain[k]).toString();
        table.put("*chain*", chain);
        Enumeration enumeration = this.params.keys();
        while (enumeration.hasMoreElements()) {
          String key = (String)enumeration.nextElement();
          table.put(key, this.params.get(key));
        }
      } else
        table = this.params;
      
      table.put("cid", new Integer(Transport.clientId));
      table.put("did", new Integer(Transport.deviceId));
      table.put("aid", new Integer(Transport.appId));
      table.put("ver", Engine.midlet.getAppProperty("MIDlet-Version"));
      
      this.transport.send(table);
      new Thread(this.transport).start();
      // Polls every 50 ms until the transport leaves status 0, then allows up to 35 one-second
      // waits. Statuses 2 and 3 end the wait early, but only status 2 counts as a delivered
      // response.
      while (this.transport.getStatus() == 0)
        Thread.sleep(50L);
      // wait up to 35 seconds for the response or a user cancel
      for (int j = 0; j < 35; j++) {
        Thread.sleep(1000L);
        // A user cancel sets state 9 and clears the shared cancel flag, so the next request does
        // not start out cancelled.
        if (DCTreat.cancelled) {
          this.state = 9;
          showMessage(339, Resources.getString(226));
          DCTreat.cancelled = false;
          if (this.endpointIndex == 7)
            DCTreat.errorFlag = true;
          break;
        } 
        if (this.transport.getStatus() == 2 || this.transport.getStatus() == 3)
          break;
      } 
      if (this.transport.getStatus() != 2 && this.state != 9) {
        ServiceRequest.setError();
        this.state = 5;
        this.transport.abort();
        showMessage(339, Resources.getString(342));
      } else if (this.state != 9) {
        Hashtable hashtable;
        if ((hashtable = this.transport.getResult()).size() <= 0) {
          ServiceRequest.setError();
          this.state = 7;
          showMessage(339, Resources.getString(342));
          this.transport = null;
        } else if (hashtable.containsKey("retc")) {
          this.returnCode = ((Integer)hashtable.get("retc")).intValue();
          if (this.returnCode != 0) {
            this.state = 8;
            DCTreat.errorFlag = true;
            String s = "";
            if (hashtable.containsKey("msg"))
              s = new StringBuffer().append(s).append((String)hashtable.get("msg")).toString();
            showMessage(339, s);
          } 
        } 
      } 
    } catch (Exception e) {
      ServiceRequest.setError();
      this.state = 4;
      showMessage(339, Resources.getString(342));
    } 
    // State is still 2 only if nothing failed; it becomes 0, and the first success sets errorState
    // to 2.
    if (this.state == 2) {
      this.state = 0;
      if (DCTreat.errorState == 0)
        DCTreat.errorState = 2;
    } 
    this.finished = true;
  }
  
  /**
   * Null until run() has finished with state 0.
   */
  public final Hashtable getResponse() {
    if (this.state == 0 && this.finished)
      return this.transport.getResult();
    return null;
  }
  
  public final int getState() {
    return this.state;
  }
  
  public final void showMessage(int titleId, String s) {
    // Makes the next paint() lay the dialog out again before drawing it.
    this.messageShown = true;
    this.messageDialog = null;
    this.messageDialog = new Menu();
    this.messageDialog.setup(2, 2, 0);
    if (titleId != -1)
      this.messageDialog.setTitle(Resources.getString(titleId), (Image)null, 1);
    this.messageDialog.setItem(0, 1, s, (Image[])null, 0);
    this.messageDialog.setAnchor(1, 0);
    this.messageDialog.layout(GameController.screenWidth, GameController.screenHeight);
  }
  
  public static void setListener(Sprite sprite) {
    listener = sprite;
  }
  
  public final void paint(Graphics graphics) {
    // Switches on the state seen at the last key press (or at a failed connect), not the current
    // state, so a message from the request's thread appears only after a key has been handled.
    if (this.lastState < 3) {
      this.loadingDialog.paint(graphics, 0, 0);
    } else {
      // Centres the screenWidth by screenHeight area on the canvas.
      int x = (Resources.canvas.getWidth() - GameController.screenWidth) / 2;
      int y = (Resources.canvas.getHeight() - GameController.screenHeight) / 2;
      DealTemplate.drawBackdrop(graphics, x, y, GameController.screenWidth, GameController.screenHeight);
      Menu.drawFrame(graphics, x, y, this.messageDialog.getWidth(), this.messageDialog.getHeight(), 10397814, 12632627, 4);
      if (this.messageShown) {
        this.messageDialog.layout(GameController.screenWidth, GameController.screenHeight);
        this.messageShown = false;
      } 
      this.messageDialog.paint(graphics, x, y);
    } 
  }
  
  /**
   * Keys go to the loading dialog while state is below 3, otherwise to the message dialog.
   */
  public final void handleKey(int i) {
    if (this.state < 3)
      this.loadingDialog.handleKey(i);
    else
      this.messageDialog.handleKey(i);
    this.lastState = this.state;
  }
  
  public final void handlePointer(int i, int j) {
    if (this.state < 3)
      this.loadingDialog.handlePointer(i, j);
    else
      this.messageDialog.handlePointer(i, j);
  }
  
  public final void setState(int i, int j) {
    this.state = i;
    this.returnCode = j;
  }
  
  /**
   * The first error sets errorState to 1; once errorState is nonzero, later errors set errorFlag
   * instead.
   */
  public static void setError() {
    if (DCTreat.errorState == 0)
      DCTreat.errorState = 1;
    else
      DCTreat.errorFlag = true;
  }
}
