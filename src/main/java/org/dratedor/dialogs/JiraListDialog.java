package org.dratedor.dialogs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dalviro.mailer.jstreet;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.ItemSelectable;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.Gui;
import org.dratedor.gui.ListControl;
import org.dratedor.gui.PBMLabel2;
import org.dratedor.gui.PBMTextArea;
import org.dratedor.model.JiraListItem;
import org.dratedor.util.StringUtil;

/**
 * Dialog that lists issues from the issue tracker for the open or closed query, shows each issue's
 * description with its comments appended, and lets the user pick one or view it in a browser.
 */
public final class JiraListDialog extends StandardDialog implements ItemListener
{ /** Base address of the issue tracker; the system property dratedor.issues.url points it elsewhere. */
  private static final String ISSUES_URL = System.getProperty("dratedor.issues.url", "https://www.issues.example");
  private static final String queryOpen =
  		"?maxResults=50&fields=id,description,summary&jql=Status%20in%20(Open,'In%20Progress')";

  /**
   * Both queries ask for at most 50 issues per request, so refreshList keeps requesting with a
   * startAt offset until the reported total is reached.
   */
  private static final String queryClosed =
    "?maxResults=50&fields=id,description,summary&jql=Status%20in%20(Resolved,Closed,Done)";

  private ChoiceList summaryList;
  private List<JiraListItem> summaries;
  private PBMTextArea description;
  private PBMLabel2 totalLabel;
  private Checkbox openQuery, closedQuery;
  private CheckboxGroup queryGroup;
  private int totalComments;
  private int totalIssues;
  private int currentIssue;
  /**
   * Offset of the next page to request, advanced by the number of issues each page actually
   * returned.
   */
  private int startAt;
  private Frame parent;
  private String currentQuery;

  public JiraListDialog(Frame parent)
  { super(parent, rm.getString("issue.title"), true);
    this.parent = parent;

    createButtons(41);
    buttonList[5].setLabel(rm.getString("view"));
    setUserButtonMatch(true);

    buttonList[0].setLabel(rm.getString("add.comments"));
    Gui.centerDialog(this, this.parent);
    pack();
    show();
  }  // end constructor

  /**
   * Returns the issue matching the selected row, or null when nothing is selected; relies on
   * summaries and the list being filled in the same order.
   */
  public JiraListItem getIssueSelected()
  { if (summaryList != null)
    { int selected = summaryList.getSelectedIndex();
      if (selected != -1)
        return summaries.get(selected);
    } // end if we have a list
    return null;
  } // end getIssueSelected

  @Override
  protected void setupDialog(Panel upperPanel)
  { skipInitialPack = true;
    summaryList = new ChoiceList(10, 2);
    summaryList.addItemListener(this);
    description = new PBMTextArea("", 7, 100, TextArea.SCROLLBARS_VERTICAL_ONLY);
    int row = 0;

    // Create a label for the summary list
    PBMLabel2 label = new PBMLabel2(rm.getString("issue.summary"), 1);
    queryGroup = new CheckboxGroup();
    openQuery = new Checkbox(rm.getString("open"), queryGroup, true);
    closedQuery = new Checkbox(rm.getString("closed"), queryGroup, false);
    openQuery.addItemListener(this);
    closedQuery.addItemListener(this);

    // Setup the GridBagLayout
    GridBagLayout grid = new GridBagLayout();
    // Ten rows of alternating spacers and content: the list goes in row 3, the description in row
    // 7 and the query/total panel in row 9.
    int[] rowHeights = { 5, 25, 5, 200, 5, 25, 5, 300, 5, 30 };
    int[] columnWidths = { 5, 450, 5 };
    double[] rowWeights = { 0.0, 0.0, 0.0, 0.3, 0.0, 0.0, 0.0, 0.9, 0.0, 0.0 };
    double[] columnWeights = { 0.0, 0.9, 0.0 };
    grid.rowHeights = rowHeights;
    grid.columnWidths = columnWidths;
    grid.rowWeights = rowWeights;
    grid.columnWeights = columnWeights;
    upperPanel.setLayout(grid);

    // Add the label for the summary list
    upperPanel.add(label);
    GridBagConstraints con = new GridBagConstraints();
    jstreet.reset(con);
    con.gridx = 1;
    // Pre-increment places the label in row 1; the row++ before each later block skips the 5-pixel
    // spacer rows.
    con.gridy = ++row;
    grid.setConstraints(label, con);

    // Add the summary list
    row++;
    upperPanel.add(summaryList.getComponent());
    con = new GridBagConstraints();
    jstreet.reset(con);
    con.gridx = 1;
    con.gridy = ++row;
    grid.setConstraints(summaryList.getComponent(), con);

    // Create a label for the description
    row++;
    label = new PBMLabel2(rm.getString("issue.description"), 1);
    upperPanel.add(label);
    con = new GridBagConstraints();
    jstreet.reset(con);
    con.gridx = 1;
    con.gridy = ++row;
    grid.setConstraints(label, con);

    // Add the description text area
    row++;
    upperPanel.add(description);
    con = new GridBagConstraints();
    jstreet.reset(con);
    con.gridx = 1;
    con.gridy = ++row;
    grid.setConstraints(description, con);

    // Create a panel for the query type and total
    Panel panel = new Panel();
    GridBagLayout grid2 = new GridBagLayout();
    int[] rowHeights2 = { 30 };
    double[] rowWeights2 = { 0.0 };
    int[] columnWidths2 = { 5, 30, 5, 20, 5, 20, 5, 75, 5, 30, 10 };
    double[] columnWeights2 = { 0.0, 0.1, 0.0, 0.1, 0.0, 0.1, 0.9, 0.1, 0.0, 0.1, 0.0 };
    grid2.rowHeights = rowHeights2;
    grid2.columnWidths = columnWidths2;
    grid2.rowWeights = rowWeights2;
    grid2.columnWeights = columnWeights2;
    panel.setLayout(grid2);

    // Create a label for the query type
    label = new PBMLabel2(rm.getString("issue.type"), 0);
    panel.add(label);
    con = new GridBagConstraints();
    jstreet.reset(con);
    con.gridx = 1;
    con.gridy = 0;
    grid2.setConstraints(label, con);

    // Add the radio button for open issues
    panel.add(openQuery);
    con = new GridBagConstraints();
    jstreet.reset(con);
    con.gridx = 3;
    con.gridy = 0;
    grid2.setConstraints(openQuery, con);

    // Add the radio button for closed issues
    panel.add(closedQuery);
    con = new GridBagConstraints();
    jstreet.reset(con);
    con.gridx = 5;
    con.gridy = 0;
    grid2.setConstraints(closedQuery, con);

    // Create the total label
    label = new PBMLabel2(rm.getString("issue.total"), 2);
    panel.add(label);
    con = new GridBagConstraints();
    jstreet.reset(con);
    con.gridx = 7;
    con.gridy = 0;
    grid2.setConstraints(label, con);

    // Create the label showing the issue total
    totalLabel = new PBMLabel2("", 0);
    panel.add(totalLabel);
    con = new GridBagConstraints();
    jstreet.reset(con);
    con.gridx = 9;
    con.gridy = 0;
    grid2.setConstraints(totalLabel, con);

    // All done so add the panel to the master grid layout
    upperPanel.add(panel);
    con = new GridBagConstraints();
    jstreet.reset(con);
    con.gridx = 0;
    // Row 9 is the last entry in rowHeights, and REMAINDER lets the panel span all three columns.
    con.gridy = 9;
    con.gridwidth = GridBagConstraints.REMAINDER;
    grid.setConstraints(panel, con);
    // currentQuery must be set before refreshList, because getIssueList reads it to build the
    // request.
    currentQuery = queryOpen;
    refreshList();
  } // end setupDialog

  @Override
  public void actionPerformed(ActionEvent e)
  { super.actionPerformed(e);
    if (isCanceled())
    { dispose();
    } // end if canceled
    else if (isOK())
    { dispose();
    } // end if ok
    else
    { int selected = summaryList.getSelectedIndex();
      if (selected != -1)
      { dispose();
        // Any button that is neither OK nor Cancel (the View button) opens the selected issue's
        // browse page in the browser.
        jstreet.getInstance().runBrowser(ISSUES_URL + "/jira/browse/" + summaries.get(selected).key);
      } // end if there is something selected
    } // end if neither
  }  // end actionPerformed

  @Override
  public void itemStateChanged(ItemEvent e)
  { Object component = e.getSource();
    // The list, the open radio button and the closed radio button all report through this one
    // listener, so the event source decides what happens.
    if (component == summaryList.getComponent())
    { int selected = summaryList.getSelectedIndex();
      if (selected != -1)
      { description.setText(summaries.get(selected).description);
        enableDisableOK();
      } // end if something is selected
      else
      { description.setText("");
        enableDisableOK();
      } // end else
    } // end if summaryList
    else if (component == openQuery)
    { currentQuery = queryOpen;
      refreshList();
      summaryList.requestFocus();
    } // end if open query
    else if (component == closedQuery)
    { currentQuery = queryClosed;
      refreshList();
      summaryList.requestFocus();
    } // end if closed query
  } // end itemStateChanged

  /**
   * Clears everything and reloads every page for currentQuery. The first page also sets
   * totalIssues, which is why it is requested before the loop test. For example, with a total of
   * 120, pages start at 0, 50 and 100.
   */
  private void refreshList()
  {  // Load all pages of issues for the current query
     summaries = new ArrayList<JiraListItem>();
     totalIssues = 0;
     startAt = 0;
     summaryList.removeAll();
     getIssueList();
     while (startAt < totalIssues)
     { int previousStart = startAt;
       getIssueList();

       // Stop if the page added nothing, otherwise we would loop forever
       if (startAt == previousStart)
         break;
     } // end while there are more issues
     totalLabel.setText("" + totalIssues);

     // Select the first item and fire event
     if (summaryList.getItemCount() > 0)
     { summaryList.select(0);

       // We have something selected so fire an event
       ItemEvent evt = new ItemEvent((ItemSelectable)summaryList.getComponent(), ItemEvent.ITEM_STATE_CHANGED, 0, ItemEvent.SELECTED);
       ((ListControl)summaryList.getComponent()).fireEvent(evt);
     } // end if list is not empty

     enableDisableOK();
  } // end refreshList

  /**
   * OK and View are enabled only while an issue is selected; the null checks cover calls made
   * before the buttons exist.
   */
  private void enableDisableOK()
  { if (buttonList[0] != null)
      buttonList[0].setEnabled(summaryList.getSelectedIndex() != -1);
    if (buttonList[5] != null)
      buttonList[5].setEnabled(summaryList.getSelectedIndex() != -1);
  } // enableDisableOK

  private void getIssueList()
  { String query = currentQuery;
    // JQL string values need double quotes, but the constant uses single quotes so it can be
    // written inside a Java string. The quotes go URL-encoded: a bare '"' is not allowed in a URL.
    query = query.replace("'", "%22");
    if (startAt > 0)
      query += ("&startAt=" + startAt);
    BufferedReader in = null;
    try
    { URL url = new URL(ISSUES_URL + "/jira/rest/api/2/search" + query);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestMethod("GET");
      connection.getResponseCode();
      in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      String inputLine;
      StringBuffer response = new StringBuffer();
      while ((inputLine = in.readLine()) != null)
        response.append(inputLine);
      // Any error is only printed and startAt is left as it was, which makes the paging loop in
      // refreshList stop.
      startAt += extractSummaries(response.toString());
    } // end try block
    catch (Exception ex)
    { System.out.println("Error " + ex);
    } // end catch
    finally
    { if (in != null)
      { try
        { in.close();
        } // end try block
        catch (Exception ee){}
      } // end if in is not null
    } // end finally catch exception
  } // end getIssueList

  private int extractSummaries(String json)
  { int issuesAdded = 0;
    JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
    // The total is rewritten on every page, so the last response read decides when paging ends.
    totalIssues = jsonObject.get("total").getAsInt();
    JsonArray arr = jsonObject.getAsJsonArray("issues");
    // Each issue is added even if parsing it fails partway, so the list indices stay aligned with
    // summaries.
    while (issuesAdded < arr.size())
    { JiraListItem jItem = new JiraListItem();
      try
      { JsonObject issue = arr.get(issuesAdded).getAsJsonObject();
        jItem.key = issue.get("key").getAsString();
        JsonObject fields = issue.getAsJsonObject("fields");
        if (fields.has("summary"))
        { JsonElement element = fields.get("summary");
          if (element.isJsonNull())
          { jItem.summary = "";
            // A null summary is shown as the blank-summary text without the key; otherwise the key
            // is put in front of the summary.
            jItem.summary = rm.getString("issue.summary.blank");
          } // end if summary is null
          else
            jItem.summary = jItem.key + " " + element.getAsString();
        } // end if there is a summary
        else
          jItem.summary = rm.getString("issue.summary.blank");
        if (fields.has("description"))
        { JsonElement element = fields.get("description");
          if (element.isJsonNull())
            jItem.description = rm.getString("issue.description.blank");
          else
            jItem.description = fields.get("description").getAsString();
        } // end if there is a description

        // Now get the comments
        getComments(jItem);
        String separatorLine = "--------------------------------------------------------------------------------";
        // An issue with no description and no comments shows the blank-description text. With
        // comments, the separator is added only after a description that is not blank.
        if (StringUtil.isBlankOrNull(jItem.description) && jItem.comments == null)
          jItem.description = rm.getString("issue.description.blank");

        // This issue has comments so separate them from the description
        else if (jItem.comments != null)
        { StringBuilder sb = new StringBuilder(2000);
          sb.append(jItem.description);
          if (!StringUtil.isBlankOrNull(jItem.description))
          { if (!jItem.description.endsWith("\n"))
              sb.append("\n");
            sb.append(separatorLine);
            sb.append("\n");
          } // end if description is not empty
          int index = 0;
          for (String comment: jItem.comments)
          { sb.append(comment);
            if (!comment.endsWith("\n"))
              sb.append("\n");
            sb.append(separatorLine);
            sb.append(rm.getString("space.on.space"));
            // commentUpdated is expected to hold timestamps like "2020-01-31T12:34:56.000+0000",
            // so characters 0-10 give the date and 11-19 the time. A shorter string throws, and
            // the whole issue item then keeps its earlier fields.
            sb.append(jItem.commentUpdated[index++].substring(0, 10));
            sb.append(" ");
            sb.append(jItem.commentUpdated[index - 1].substring(11, 19));
            sb.append("\n");
          } // end foreach comment
          jItem.description = sb.toString();  
        }  // end if we have comments
      } // end try adding an issue
      catch (Exception ex)
      { ex.printStackTrace();
      } // end catch block for exception

      // Now add the issue
      summaries.add(jItem);
      summaryList.add(jItem.summary);

      // And go add the next one
      issuesAdded++;
    } // end while there are more issues

    return issuesAdded;
  } // end extractSummaries

  private void getComments(JiraListItem jItem)
  { totalComments = 99;
    int startWith = 0;
    List<String>commentList = new ArrayList<String>();
    List<String>commentDates = new ArrayList<String>();
        BufferedReader in = null;
    String query = "/jira/rest/api/2/issue/" + jItem.key + "/comment";
    while (startWith < totalComments)
    { int previousStart = startWith;
      try
      { URL url = null;
        if (startWith > 0)
          url = new URL(ISSUES_URL + query + "?startAt=" + startWith);
        else
          url = new URL(ISSUES_URL + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestMethod("GET");
        connection.getResponseCode();
        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();
        while ((inputLine = in.readLine()) != null)
          response.append(inputLine);
        // Pages advance by the number of comments returned, including blank ones that were
        // skipped, so offsets match the server's numbering.
        startWith += extractComments(response.toString(), commentList, commentDates);
      } // end try block
      catch (Exception ex)
      { System.out.println("Error " + ex);
      } // end catch
      finally
      { if (in != null)
        { try
          { in.close();
          } // end try block
          catch (Exception ee){}
        } // end if in is not null
      } // end finally catch exception

      // Stop if the request added nothing, otherwise we would loop forever
      if (startWith == previousStart)
        break;
    } // end while we have more comments

    // Did we find any comments?
    if (commentList.size() > 0)
    { jItem.comments = new String[commentList.size()];
      jItem.comments = commentList.toArray(jItem.comments);
      jItem.commentUpdated = new String[commentDates.size()];
      jItem.commentUpdated = commentDates.toArray(jItem.commentUpdated);
    } // end if we have comments
  } // end getComments

  private int extractComments(String json, List<String>commentList, List<String>commentDates)
  { int commentsAdded = 0;
    JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
    totalComments = jsonObject.get("total").getAsInt();
    JsonArray arr = jsonObject.getAsJsonArray("comments");
    while (commentsAdded < arr.size())
    { try
      { JsonObject comment = arr.get(commentsAdded++).getAsJsonObject();
        String commentText = comment.get("body").getAsString();
        // Blank comments are dropped, and the text and date lists are only added to together, so
        // their indices stay paired.
        if (!StringUtil.isBlankOrNull(commentText))
        { commentList.add(commentText);
          commentDates.add(comment.get("updated").getAsString());
        } // end if comment is not blank
      } // end try adding a comment
      catch (Exception ex)
      { ex.printStackTrace();
      } // end catch block for exception
    } // end while there are more comments
    return commentsAdded;
  } // end extractComments
} // end class JiraListDialog
