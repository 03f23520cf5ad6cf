/*
 * Reads a preference XML resource once, when the group is built, and makes a ListPreference from
 * the attributes of every ListPreference element, keyed by that preference's key. The parser walks
 * events until END_DOCUMENT, and all other tags are skipped.
 */
package app.camera.capture;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.solronia.camera.ListPreference;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The camera's settings, inflated from a preference XML file and kept by key in file order.
 */
public class PreferenceGroup {
    /**
     * Keys keep the order of the XML. A later element with a duplicate key replaces the earlier
     * preference but keeps the first one's position.
     */
    public final Map<String, ListPreference> preferenceMap = new LinkedHashMap<>();

    public PreferenceGroup(Context context, int xmlId) {
        try (XmlResourceParser parser = context.getResources().getXml(xmlId)) {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "ListPreference".equals(parser.getName())) {
                    ListPreference pref = new ListPreference(context, Xml.asAttributeSet(parser));
                    preferenceMap.put(pref.key, pref);
                }
            }
        } catch (Exception e) {
            // Any failure to read or build, including a missing resource, becomes an unchecked
            // exception.
            throw new IllegalStateException("Cannot read the camera preferences", e);
        }
    }
}
