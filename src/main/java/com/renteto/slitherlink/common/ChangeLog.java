/*
 * Holds release-note entries keyed by version code and sorted newest first; a subclass fills them
 * in populate during construction. buildHtml turns the entries above a given version, at or below
 * a maximum version and up to a count, into styled text with one bulleted block per entry.
 * findAction walks the same window and returns the first action attached to an entry. In legacy
 * mode, both methods replace the lower bound with maxVersion minus ten per allowed entry.
 */
package com.renteto.slitherlink.common;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableStringBuilder;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.TreeMap;
import res.R;


/**
 * Simple change-log holder. Allows retrieving log entries since a particular version.
 */
public abstract class ChangeLog {
  private final TreeMap<Integer, Entry> entries;

  {
    entries = new TreeMap<>(new Comparator<Integer>() {
      @Override
      public int compare(Integer lhs, Integer rhs) {
        // Reversed comparison, so iteration runs from the highest version down; this is why
        // reaching an entry at or below the lower bound can end the scan. Adding a version that
        // already exists replaces the earlier entry.
        return rhs - lhs;
      }
    });
  }
  
  public class Entry {
    int version;
    String title;
    Calendar date;
    int descriptionRes;
	  Action action;

    Entry(int version, String title, Calendar date, int descriptionRes) {
      this.version = version;
      this.title = title;
      this.date = date;
      this.descriptionRes = descriptionRes;
      this.action = null;
    }

	  Entry(int version, String title, Calendar date, int descriptionRes, Action action) {
      this(version, title, date, descriptionRes);
      this.action = action;
    }
  }

  public interface Action {
    public void apply(androidx.appcompat.app.AlertDialog.Builder builder, Activity activity);
  }

  public ChangeLog() {
    // Runs from the base constructor, before the subclass's own field initializers have run.
    populate();
  }
  
  public abstract void  populate();
  
  void addEntry(int version, String title, int year, int month, int day, int descriptionRes) {
	addEntry(version, title, year, month, day, descriptionRes, null);
  }
	
  void addEntry(int version, String title, int year, int month, int day, int descriptionRes, Action action) {
	  // The month is passed 1-based and converted to the calendar's 0-based month; a year of 0 or
	  // less means the entry has no date.
	  GregorianCalendar date = year > 0 ? new GregorianCalendar(year, month - 1, day) : null;
    Entry entry = new Entry(version, title, date, descriptionRes, action);
	 entries.put(version, entry);
  }

  /**
   * A maxCount of 0 or less means no limit. With version 250, maxVersion 270 and entries 280, 270,
   * 260 and 250: 280 is skipped, 270 and 260 are checked, and 250 stops the scan. The newest
   * action in that window is returned.
   */
  Action findAction(int version, int maxVersion, int maxCount) {
	  if (maxCount <= 0) {
      maxCount = entries.size();
	  }
	  if (AppInfo.legacyMode) {
	    // For example, maxVersion 300 with maxCount 3 sets the lower bound to 270.
	    version = maxVersion - (10 * maxCount);
    }
	  for (Entry e : entries.values()) {
		  if (e.version > maxVersion) {
			  continue;
		  }
		  if (e.version <= version) { // remaining entries do not count
			  break;
		  }
      --maxCount;
		  if (maxCount < 0) {
        break;
      }
		  if (e.action != null) {
			  return e.action;
		  }
	  }
	  return null;
  }

  CharSequence buildHtml(Resources res, int version, int maxVersion, int maxCount) {
    if (maxCount <= 0) {
      maxCount = entries.size();
    }
    SpannableStringBuilder sb = new SpannableStringBuilder();
    DateFormat df = DateFormat.getDateInstance();
    if (AppInfo.legacyMode) {
      version = maxVersion - (10 * maxCount);
    }
    for (Entry e : entries.values()) {
      if (e.version > maxVersion) {
        continue;
      }
      if (e.version <= version) { // remaining entries do not count
        break;
      }
      if (--maxCount < 0) {
        break;
      }
      StringBuilder tb = new StringBuilder();
      tb.append("<div><font color=\"#55ddff\"><b>");
      tb.append(res.getString(R.string.versionLabel)).append(' ').append(e.title);
      tb.append("</b>");
      if (e.date != null) {
        tb.append(" (").append(df.format(e.date.getTime())).append(")");
      }
      tb.append(":</font></div>");
      // Splits the description on "##" along with its surrounding whitespace, and drops
      // whitespace-only items.
      String[] items = res.getString(e.descriptionRes).split("\\s*##\\s*");
      for (String item : items) {
        if (item.matches("\\s*")) {
          continue;
        }
        tb.append("<div>\u2022 ").append(item).append("</div>");
      }
      sb.append(Html.fromHtml(tb.toString()));
    }
    // Returns null when no entry fell inside the window.
    return sb.length() > 0 ? sb.subSequence(0, sb.length()) : null;
  }
}
