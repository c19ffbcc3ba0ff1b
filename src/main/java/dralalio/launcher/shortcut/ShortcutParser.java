/*
 * Reads the static app shortcuts that activities declare in their android.app.shortcuts meta-data
 * XML and turns them into AppShortcutInfo lists. The public entry points handle either one
 * component or every MAIN/LAUNCHER activity, and each activity goes through
 * addShortcutsForActivity, which loads its ActivityInfo and hands it to parseShortcuts.
 * parseShortcuts walks the XML with a pull parser. It builds each shortcut with createShortcutInfo
 * at its start tag, gathers intents and categories from the child tags, and decides at the end tag
 * whether to accept it. A single result list is threaded through every call and created lazily, so
 * null means nothing was found until the public methods turn it into an empty list.
 */
package dralalio.launcher.shortcut;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;

import dralalio.launcher.core.AppComponent;

import weather.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShortcutParser {

    /**
     * Reads an attribute in the Android resource namespace from the parser's current tag, giving
     * null when it is absent.
     */
    private static String getAndroidAttribute(XmlPullParser parser, String name) {
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", name);
    }

    // Returns 0 when the attribute is missing and -1 when it is not a resource reference.
    private static int getResourceIdAttribute(XmlPullParser parser, String name) {
        String value = getAndroidAttribute(parser, name);
        if (value == null) {
            return 0;
        }
        if (value.startsWith("@")) {
            // Treats the text after '@' as a decimal resource id; non-numeric text throws
            // NumberFormatException, which the icon lookup in createShortcutInfo catches.
            return Integer.parseInt(value.substring(1));
        } else {
            return -1;
        }
    }

    /**
     * Scans every attribute of the current tag for one called name and returns the first non-empty
     * value, or an empty string, which the categories branch treats as missing.
     */
    private static String getNameAttribute(AttributeSet attrs) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("name")) {
                String name = attrs.getAttributeValue(i);
                if (name != null && !TextUtils.isEmpty(name)) {
                    return name;
                }
            }
        }
        return "";
    }

    /**
     * Looks up the activity with its meta-data and parses its shortcuts into the given list. On
     * any exception the list passed in is returned: entries already added to it remain, but a list
     * first created inside the failed parse is not returned.
     */
    private static List<AppShortcutInfo> addShortcutsForActivity(AppComponent appComponent, ComponentName componentName, List<AppShortcutInfo> shortcuts) {
        try {
            ActivityInfo activityInfo = appComponent.getContext().getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
            shortcuts = parseShortcuts(appComponent, activityInfo, shortcuts);
        } catch (RuntimeException e) {
            Logger.logException(e);
        } catch (IOException | XmlPullParserException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return shortcuts;
    }

    /**
     * The result list starts out null and is created only when the first shortcut is accepted.
     * acceptedCount counts shortcuts accepted from this activity alone.
     */
    private static List<AppShortcutInfo> parseShortcuts(AppComponent appComponent, ActivityInfo activityInfo, List<AppShortcutInfo> shortcuts) throws IOException, XmlPullParserException {
        final String packageName = activityInfo.packageName;
        final Context context = appComponent.getContext();
        final ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
        XmlResourceParser parser = null;
        try {
            // A failure to load the meta-data counts as the activity having no shortcuts rather
            // than as an error.
            parser = activityInfo.loadXmlMetaData(context.getPackageManager(), "android.app.shortcuts");
        } catch (Exception e) {
            return shortcuts;
        }
        // A null parser means the activity declares no android.app.shortcuts resource, so the list
        // is returned unchanged.
        if (parser == null) {
            if (parser != null) {
                parser.close();
            }
            return shortcuts;
        }
        try {
            // attrs reads from the parser's current tag, so its values are meaningful only right
            // after the matching START_TAG event.
            AttributeSet attrs = Xml.asAttributeSet(parser);
                // This per-shortcut state holds the intents and categories collected from the
                // children of the shortcut currently open; they are attached to currentShortcut at
                // its end tag.
                ArrayList<Intent> currentIntents = new ArrayList<>();
                int acceptedCount = 0;
                SimpleShortcutInfo currentShortcut = null;
                Set<String> currentCategories = null;
                int xmlEventType;
                while (true) {
                    xmlEventType = parser.next();
                    // Returning here still closes the parser in the finally block.
                    if (xmlEventType == XmlPullParser.END_DOCUMENT || (xmlEventType == XmlPullParser.END_TAG && parser.getDepth() <= 0)) {
                        return shortcuts;
                    }
                    final int depth = parser.getDepth();
                    final String tagName = parser.getName();
                    // The expected layout is shortcuts at depth 1, shortcut at depth 2, and intent
                    // and categories at depth 3. The end of a shortcut element is where the
                    // collected shortcut is finalized or dropped.
                    if (xmlEventType == XmlPullParser.END_TAG && depth == 2 && "shortcut".equals(tagName)) {
                        // currentShortcut is null when its start tag was rejected or the shortcut
                        // was dropped while its children were read; such an end tag does nothing.
                        if (currentShortcut != null) {
                            if (currentShortcut.isEnabled()) {
                                // An enabled shortcut needs at least one intent with an action,
                                // otherwise it is discarded here.
                                if (currentIntents.size() == 0) {
                                    currentShortcut = null;
                                    continue;
                                }
                            } else {
                                // A disabled shortcut gets a single bare ACTION_VIEW intent in
                                // place of any declared ones; that intent names no component, so
                                // the exported check below keeps it.
                                currentIntents.clear();
                                Intent disabledTargetIntent = new Intent(Intent.ACTION_VIEW);
                                currentIntents.add(disabledTargetIntent);
                            }
                            // Caps each activity at five accepted shortcuts. For example, with
                            // seven valid shortcuts the first five are added, the loop ends at the
                            // sixth one's end tag, and the seventh is never read.
                            if (acceptedCount >= 5) {
                                break;
                            }
                            // Only the first intent gets the new-task flags; any others are passed
                            // on as they are.
                            currentIntents.get(0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                            try {
                                // If setIntents throws, the shortcut is dropped and the loop moves
                                // on; the leftover intents are cleared when the next kept shortcut
                                // starts.
                                currentShortcut.setIntents(currentIntents.toArray(new Intent[0]));
                            } catch (RuntimeException e) {
                                currentShortcut = null;
                                continue;
                            }
                            currentIntents.clear();
                            // Categories are attached only when at least one was collected, then
                            // reset for the next shortcut.
                            if (currentCategories != null) {
                                currentShortcut.setCategories(currentCategories);
                                currentCategories = null;
                            }
                            // The list is created here lazily, so callers keep seeing null until a
                            // shortcut gets this far.
                            if (shortcuts == null) {
                                shortcuts = new ArrayList<>();
                            }
                            // A shortcut whose first intent names an explicit component is kept
                            // only if that activity is exported. An intent without a component
                            // counts as exported, and a failed lookup, for example of a component
                            // that doesn't exist, counts as not exported.
                            boolean exported = true;
                            try {
                                if (currentShortcut.getIntents().length > 0 && currentShortcut.getIntents()[0].getComponent() != null) {
                                    exported = context.getPackageManager().getActivityInfo(currentShortcut.getIntents()[0].getComponent(), 0).exported;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                exported = false;
                            }
                            // Only added shortcuts raise acceptedCount, which also becomes the
                            // default id index of the next shortcut.
                            if (exported) {
                                shortcuts.add(currentShortcut);
                                ++acceptedCount;
                            }
                            currentShortcut = null;
                        }
                    }
                    else {
                        // Apart from start tags, every event (text, end tags of intent or
                        // categories) is skipped here, as is the root shortcuts start tag.
                        if (xmlEventType != XmlPullParser.START_TAG || (depth == 1 && "shortcuts".equals(tagName))) {
                            continue;
                        }
                        if (depth != 2 || !"shortcut".equals(tagName)) {
                        if (depth != 3 || !"intent".equals(tagName)) {
                            // Categories are gathered only for a live shortcut that reports no
                            // categories yet. Tags without a non-empty name are ignored, and the
                            // HashSet collapses repeated names.
                            if (depth == 3 && "categories".equals(tagName)) {
                                if (currentShortcut != null && currentShortcut.getCategories().isEmpty()) {
                                    final String categoryName = getNameAttribute(attrs);
                                    if (TextUtils.isEmpty(categoryName)) {
                                        continue;
                                    }
                                    if (currentCategories == null) {
                                        currentCategories = new HashSet<String>();
                                    }
                                    currentCategories.add(categoryName);
                                }
                            }
                            else {
                                // Any other tag, or intent or categories at a different depth, is
                                // ignored; its own children still pass through the loop and are
                                // judged by their depth.
                                continue;
                            }
                        }
                        else {
                            // Intents are read only for an enabled, still-live shortcut. An intent
                            // without an action drops the whole shortcut, so its later intents and
                            // its end tag are ignored.
                            if (currentShortcut != null && currentShortcut.isEnabled()) {
                                final Intent intent = Intent.parseIntent(context.getResources(), parser, attrs);
                                if (!TextUtils.isEmpty(intent.getAction())) {
                                    currentIntents.add(intent);
                                }
                                else {
                                    currentShortcut = null;
                                }
                            }
                        }
                    } else {
                        // acceptedCount is the default index for the id, so the value depends on how
                        // many shortcuts were accepted before this one.
                        currentShortcut = createShortcutInfo(appComponent, attrs, packageName, componentName, acceptedCount, parser);
                        // A null result means the shortcut package's resources could not be
                        // opened; the child tags of that shortcut are then ignored.
                        if (currentShortcut == null) {
                            continue;
                        }
                        // The check runs over the shared list, so it also matches shortcuts
                        // gathered from earlier activities in getShortcutsForAllActivities.
                        if (shortcuts != null) {
                            // Skip shortcuts already collected with the same id and target
                            for (int i = shortcuts.size() - 1; i >= 0; i--) {
                                AppShortcutInfo existing = shortcuts.get(i);
                                if (currentShortcut.getId().equals(existing.getId()) && currentShortcut.getActivity().equals(existing.getActivity())) {
                                    currentShortcut = null;
                                    break;
                                }
                            }
                        }
                            // Per-shortcut state is reset only for a kept shortcut, so intents or
                            // categories left from a dropped one do not carry over.
                            if (currentShortcut != null) {
                                currentCategories = null;
                                currentIntents.clear();
                            }

                    }
                }
                }

        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        // The loop above exits only by returning or through the five-shortcut break, so this line
        // is reached only after that break.
        return shortcuts;
    }

    private static CharSequence getLabel(Resources res, AttributeSet attrs, int position, String name) {
        // getAttributeResourceValue returns the default 0 when the value at position is not a
        // resource reference, so plain-text labels come back null. A reference is resolved with
        // res, the resources of the shortcut's own package.
        final int labelId = attrs.getAttributeResourceValue(position, 0);
        if (labelId == 0) {
            return null;
        }
        if (labelId != -1) {
            return res.getString(labelId);
        }
        return attrs.getAttributeValue("http://schemas.android.com/apk/res/android", name);
    }

    /**
     * The empty result is the immutable Collections.emptyList(), while a non-empty result is the
     * ArrayList built during parsing.
     */
    public static List<AppShortcutInfo> getShortcutsForActivity(AppComponent appComponent, ComponentName componentName) {
        List<AppShortcutInfo> shortcuts = null;
        shortcuts = addShortcutsForActivity(appComponent, componentName, shortcuts);
        return shortcuts == null ? Collections.<AppShortcutInfo>emptyList() : shortcuts;
    }

    /**
     * Collects shortcuts from every activity that answers MAIN with the LAUNCHER category into one
     * shared list; the five-shortcut cap applies to each activity, not to the total.
     */
    public static List<AppShortcutInfo> getShortcutsForAllActivities(AppComponent appComponent) {
        List<AppShortcutInfo> shortcuts = null;
        final Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        final PackageManager pm = appComponent.getContext().getPackageManager();
        final List<ResolveInfo> resolved = pm.queryIntentActivities(intent, 0);
        if (resolved.isEmpty()) {
            return Collections.<AppShortcutInfo>emptyList();
        }
        for (ResolveInfo resolveInfo : resolved) {
            final ActivityInfo activityInfo = resolveInfo.activityInfo;
            final ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
            // The list returned by each call is passed into the next one, so results build up in
            // the order queryIntentActivities returns the activities.
            shortcuts = addShortcutsForActivity(appComponent, componentName, shortcuts);
        }
        return shortcuts == null ? Collections.<AppShortcutInfo>emptyList() : shortcuts;
    }

    /**
     * Builds one shortcut from the attributes of a shortcut start tag, or returns null when the
     * declaring package's resources cannot be opened.
     */
    private static SimpleShortcutInfo createShortcutInfo(AppComponent appComponent, AttributeSet attrs, String packageName,
                                           ComponentName componentName, int shortcutIndex, XmlResourceParser xmlResourceParser) {
        String shortcutId = null;
        Resources res = null;
        try {
            // A context of the declaring package is needed because label and icon ids refer to
            // that app's resources rather than the launcher's; CONTEXT_IGNORE_SECURITY lets it be
            // created without the usual security restrictions.
            res = appComponent.getContext().createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY).getResources();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (res == null) {
            return null;
        }

        Drawable icon = null;
        try {
            // getResourceIdAttribute gives 0 or -1 for a missing or literal icon; any exception
            // from the lookup leaves icon null.
            icon = res.getDrawable(ShortcutParser.getResourceIdAttribute(xmlResourceParser, "icon"));
        } catch (Exception ignored) {
        }

        CharSequence shortLabel = null;
        CharSequence longLabel = null;
        CharSequence disabledMessage = null;
        boolean isEnabled = true;
        // The other attributes are matched by bare name in any order, and a repeated attribute
        // keeps its last value; enabled falls back to true when it can't be read as a boolean.
        for (int index = 0; index < attrs.getAttributeCount(); ++index) {
            switch (attrs.getAttributeName(index)) {
                case "enabled": {
                    isEnabled = attrs.getAttributeBooleanValue(index, true);
                    break;
                }
                case "shortcutId": {
                    shortcutId = attrs.getAttributeValue(index);
                    break;
                }
                case "shortcutShortLabel": {
                    shortLabel = getLabel(res, attrs, index, "shortcutShortLabel");
                    break;
                }
                case "shortcutLongLabel": {
                    longLabel = getLabel(res, attrs, index, "shortcutLongLabel");
                    break;
                }
                case "shortcutDisabledMessage": {
                    disabledMessage = getLabel(res, attrs, index, "shortcutDisabledMessage");
                    break;
                }
            }
        }

        if (shortcutId == null) {
            // For example, with no shortcutId and shortcutIndex 2, a component with package p and
            // class a gets the id ComponentInfo{p/a}_shortcut2.
            shortcutId = componentName.toString() + "_shortcut" + shortcutIndex;
        }
        if (shortLabel == null && longLabel == null) {
            // Every shortcut ends up with a label: the fixed text Shortcut is used when neither
            // label resolved, which includes plain-text labels that getLabel returns as null.
            shortLabel = "Shortcut";
        }

        // shortcutIndex is stored as well, and the user serial comes from the user profiles'
        // serialOf for the handle getUserHandle() returns.
        return new SimpleShortcutInfo(packageName, shortcutId, shortLabel, longLabel, componentName, appComponent.getUserProfiles().serialOf(appComponent.getUserProfiles().getUserHandle()), disabledMessage, icon, shortcutIndex, isEnabled);
    }
}
