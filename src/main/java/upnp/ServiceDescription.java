/*
 * Describes one UPnP service. The constructor reads the service type and the control and SCPD URLs
 * from a device description's pull parser. load downloads the SCPD into memory and parses those
 * bytes in passes, each with fresh parser input: a version scan, the state table, a count of
 * actions, then the actions themselves. getAction runs load while loaded is false and passes this
 * service and the stored Action to a new UpnpAction.
 */
package upnp;

import android.util.Xml;

import androidx.fragment.app.ServiceLoadException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import xml.DomParser;

import net.UrlResolver;

import registry.Registry;

import soap.UpnpAction;

public final class ServiceDescription {

    public String serviceType;

    public URL controlUrl;

    /**
     * SCPDURL resolved against the same base; load downloads the service description from here.
     */
    public URL scpdUrl;

    /**
     * Set only when load finishes every pass; while false, each getAction call runs load again.
     */
    public boolean loaded = false;

    /**
     * State variables keyed by name, replaced with a new map on every parseStateTable call.
     */
    public HashMap stateVariables;

    /**
     * Action objects keyed by action name; stays null until a load gets past the state table pass.
     */
    public HashMap actions;

    /** The named action, ready to be sent; the SCPD is loaded on first use. */
    public final UpnpAction getAction(String name) {
        if (!loaded) load();
        // actions is still null when load failed before creating the map, so that case returns
        // null just like an unknown name.
        Action action = actions == null ? null : (Action) actions.get(name);
        return action == null ? null : new UpnpAction(this, action);
    }

    /**
     * Reads one service element's children from the parser, resolving URL texts against base,
     * until just past the end tag after the fifth recognized field or end of document; parse and
     * I/O errors end reading silently.
     */
    public ServiceDescription(XmlPullParser parser, URL base, UrlResolver resolver) {
        String tag = null;
        try {
            int count = 0;
            for (;;) {
                // A start tag directly followed by another start tag is a container with no text
                // of its own, so the loop restarts and keeps the inner tag's name instead.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.START_TAG)
                        continue;
                }

                // A field is taken from the TEXT event right after its start tag; tag is cleared
                // at each end tag, so text following an end tag is not read as a field.
                if (tag != null && tag.trim().length() > 0 && parser.getEventType() == XmlPullParser.TEXT) {
                    String text = parser.getText();

                    if (tag.equalsIgnoreCase("serviceType")) {
                        serviceType = new String(text);
                        resolver.id.concat("::").concat(serviceType);
                        count++;
                    } else if (tag.equalsIgnoreCase("serviceId")) {
                        new String(text);
                        count++;
                    } else if (tag.equalsIgnoreCase("controlURL")) {
                        controlUrl = UrlResolver.resolve(text, base);
                        count++;
                    } else if (tag.equalsIgnoreCase("eventSubURL")) {
                        URL newUrl = UrlResolver.resolve(text, base);
                        count++;
                    } else if (tag.equalsIgnoreCase("SCPDURL")) {
                        scpdUrl = UrlResolver.resolve(text, base);
                        count++;
                    }
                }

                if (parser.getEventType() == XmlPullParser.END_TAG) {
                    parser.next();
                    // Example: after serviceType, serviceId, controlURL, eventSubURL and SCPDURL
                    // are each read once, count is 5 and the constructor returns at the following
                    // end tag, leaving the parser on the event after it.
                    if (count >= 5) {
                        return;
                    }
                    tag = null;
                    if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
                        break;
                    continue;
                }

                // This advance runs only when the current event is not an end tag, so the event
                // following an end tag is examined before the parser moves on.
                if (parser.next() == XmlPullParser.END_DOCUMENT)
                    break;
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Counts start tags named token1, case-insensitively, from the current event up to the end tag
     * named token2 or end of document. It consumes the parser, so callers reset its input
     * afterwards; an error returns the count so far.
     */
    public static int countStartTags(XmlPullParser parser, String token1, String token2) {        int count = 0;
        try {
            for (;;) {
                // count start tags named token1 until the end tag named token2
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase(token1)) {
                    count++;
                }

                if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase(token2))
                    break;

                if (parser.next() == XmlPullParser.END_DOCUMENT)
                    break;
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
        return count;
    }

    /**
     * Advances to the next start tag named name, checking the current event first; if found and
     * next is true it steps onto the element's content. Returns false at end of document or on a
     * parser error.
     */
    public static boolean findStartTag(XmlPullParser parser, String name, boolean next) {
        boolean found = false;
        try {
            for (;;) {

                if (parser.getEventType() == XmlPullParser.START_TAG)
                    if (parser.getName().equalsIgnoreCase(name))
                        found = true;
                if (found) {
                    if (next) parser.next();
                    break;
                }

                if (parser.next() == XmlPullParser.END_DOCUMENT)
                    break;
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
        return found;
    }
    /**
     * Downloads the SCPD from scpdUrl and fills stateVariables and actions, setting loaded only
     * when every step completes; any exception that reaches the outer catch leaves the service
     * unloaded.
     */
    public final void load() {
        try {
            URL url = scpdUrl;
            // A new DomParser is put under the key DOM in the shared registry on every call.
            Registry.entries.put("DOM", new DomParser());
            Object o = Registry.entries;
            String s;
            // load's own catch takes this exception, so a null scpdUrl simply leaves the service
            // not loaded.
            if (url == null) throw new ServiceLoadException("XML URL is null");
            // Rebuilds the URL from protocol, host, port and file (path and query), so any
            // fragment is dropped; getPort gives -1 when the URL has no explicit port.
            s = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + url.getFile();
            InputStream is = null;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                URL url1 = new URL(s);
                is = url1.openStream();
                // The whole response is buffered in 64 KiB reads so the same bytes can be parsed
                // several times without another download.
                byte[] data = new byte[65536];
                int len;
                while ((len = is.read(data)) > -1) {
                    stream.write(data, 0, len);
                }
                stream.flush();

            } catch (IOException e) {
                // a failed or broken download leaves the service not loaded
                return;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

            XmlPullParser parser = Xml.newPullParser();
            // is is non-null here, since a failed download returns above.
            if (is != null) {
                try {
                    byte[] data = stream.toByteArray();
                    String tag = null;
                    parser.setInput(new ByteArrayInputStream(data), null);
                    // nextTag skips the prolog to the root element; require throws unless it is
                    // scpd, and that exception is only printed below, so the later passes still
                    // run over the bytes.
                    parser.nextTag();

                    parser.require(XmlPullParser.START_TAG, null, "scpd");
                    outer:
                    while (true) {
                        tag = null;
                        // Each end tag restarts the outer loop with tag cleared, so text after a
                        // closed element is not read under its name; the pass ends at end of
                        // document.
                        while (parser.next() != XmlPullParser.END_DOCUMENT) {
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                tag = parser.getName();
                                parser.next();
                            }
                            if (tag != null && tag.trim().length() > 0) {
                                if (parser.getEventType() == XmlPullParser.TEXT) {
                                    String text = parser.getText();
                                    if (tag.equalsIgnoreCase("major")) {
                                        // Non-numeric major or minor text throws
                                        // NumberFormatException, which the catches here do not
                                        // take, so it reaches load's outer catch and the service
                                        // stays not loaded.
                                        Integer.parseInt(text);
                                    } else if (tag.equalsIgnoreCase("minor")) {
                                        Integer.parseInt(text);
                                    }
                                }
                            }
                            if (parser.getEventType() == XmlPullParser.END_TAG) {
                                parser.next();
                                continue outer;
                            }
                        }
                        break;
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Every pass gets fresh input over the same bytes, because the previous pass left the
            // parser somewhere inside the document.
            byte[] data2 = stream.toByteArray();
            parser.setInput(new ByteArrayInputStream(data2), null);
            parseStateTable(parser, stream);
            byte[] data3 = stream.toByteArray();
            parser.setInput(new ByteArrayInputStream(data3), null);
            actions = new HashMap();

            findStartTag(parser, "actionList", true);

            // Counting fixes how many actions the loop below reads; the input is then reset and
            // moved back to the content after actionList.
            int actionCounter = countStartTags(parser, "action", "actionList");
            byte[] data4 = stream.toByteArray();
            parser.setInput(new ByteArrayInputStream(data4), null);
            findStartTag(parser, "actionList", true);
            Action action;
            for (int q = 1; q <= actionCounter; q++) {
                action = new Action();
                // Each round takes the text of the next name start tag as the action name, since
                // the previous round stopped past the previous action's name and arguments.
                if (findStartTag(parser, "name", true)) {
                    action.name = parser.getText();
                    parser.next();
                    // Event codes 2 and 1 are START_TAG and END_DOCUMENT, so this skips to the
                    // first start tag after the name, which the next check compares with
                    // argumentList.
                    do {
                        if (parser.getEventType() == 2) break;
                        parser.next();
                    } while (parser.getEventType() != 1);
                }
                // Arguments are read only when argumentList is the first element after the
                // action's name; otherwise the action is stored without arguments.
                if (parser.getName().equals("argumentList")) {
                    ArrayList arguments;
                    Argument argument;
                    // Event code 3 is END_TAG: the loop runs to the argumentList end tag, adding
                    // the current Argument at each argument end tag and starting a fresh one.
                    for (arguments = new ArrayList(), argument = new Argument(); parser.getEventType() != 3 || !parser.getName().equalsIgnoreCase("argumentList"); ) {
                        if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("argument")) {
                            arguments.add(argument);
                            argument = new Argument();
                        }
                        if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                            break;
                        }
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("name")) {
                                parser.next();
                                argument.name = parser.getText();
                            } else if (parser.getName().equalsIgnoreCase("direction")) {
                                parser.next();
                                argument.direction = parser.getText();
                            } else if (parser.getName().equalsIgnoreCase("relatedStateVariable")) {
                                parser.next();
                                String relatedName = parser.getText();
                                StateVariable stateVariable = (StateVariable) stateVariables.get(relatedName);
                            }
                        }
                        parser.next();
                    }
                    // With no completed argument the list fields stay null; the Action helpers
                    // also give null when no argument has direction in.
                    if (arguments.size() > 0) {
                        action.arguments = arguments;
                        action.inArguments = Action.filterByDirection("in", arguments);
                        Action.filterByDirection("out", arguments);
                        action.inArgumentNames = Action.argumentNamesByDirection("in", arguments);
                        Action.argumentNamesByDirection("out", arguments);
                    }
                }
                actions.put(action.name, action);
            }
            // Reached only when no exception escaped any earlier step to the catch below.
            loaded = true;
        } catch (Throwable throwable) {
            // the service stays not loaded
        }
    }

    /**
     * Finds the serviceStateTable start tag, counts its stateVariable elements, then restarts from
     * the stored bytes and reads that many variables in document order. An error inside one
     * variable is printed and the next is tried from wherever the parser stopped.
     */
    public final void parseStateTable(XmlPullParser parser, ByteArrayOutputStream stream) {
        try {
            stateVariables = new HashMap();
            boolean flag4;
            do {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("serviceStateTable")) {
                    int variableCount = countStartTags(parser, "stateVariable", "serviceStateTable");
                    // Counting consumed the table, so the input restarts at the document start and
                    // findStartTag skips ahead to each stateVariable in turn.
                    parser.setInput(new ByteArrayInputStream(stream.toByteArray()), null);
                    for (int index = 1; index <= variableCount; index++) {
                        flag4 = false;
                        StateVariable variable = new StateVariable();
                        String yes;
                        if (findStartTag(parser, "stateVariable", false)) {
                            // yes holds the tag's first attribute value, or yes when the tag has
                            // no attributes.
                            if (parser.getAttributeCount() > 0) {
                                yes = parser.getAttributeValue(0);
                            } else {
                                yes = "yes";
                            }
                            parser.next();
                        } else {
                            yes = null;
                        }
                        boolean findValues = yes.equalsIgnoreCase("no");

                        try {
                            do {
                                // Non-start events are skipped; reaching the stateVariable end tag
                                // or end of document sets flag4, which stores the variable further
                                // down and ends its loop.
                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    parser.next();
                                    if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("stateVariable")) {
                                        flag4 = true;
                                    } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                                        flag4 = true;
                                    } else {
                                        continue;
                                    }
                                }
                                if (parser.getName().equalsIgnoreCase("name")) {
                                    parser.next();
                                    variable.name = parser.getText();
                                } else if (parser.getName().equalsIgnoreCase("dataType")) {
                                    parser.next();
                                    String dataType = parser.getText();
                                } else if (parser.getName().equalsIgnoreCase("defaultValue")) {
                                    parser.next();
                                    String defaultValue = parser.getText();
                                } else if (parser.getName().equalsIgnoreCase("allowedValueList")) {
                                    parser.next();
                                    // Moves to the first allowedValue start tag before values are
                                    // collected, or to the end of an empty list.
                                    do {
                                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                                            break;
                                        }
                                        if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("allowedValueList")) {
                                            flag4 = true;
                                            break;
                                        }
                                        parser.next();
                                    } while (true);
                                    // Example: an allowedValueList holding allowedValue A and
                                    // allowedValue B collects the set {A, B}; an empty list sets
                                    // flag4 at its own end tag, skipping the loop and leaving an
                                    // empty set.
                                    variable.allowedValues = new HashSet();
                                    while (!flag4) {
                                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                                            parser.next();
                                            if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("allowedValueList")) {
                                                flag4 = true;
                                            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                                                flag4 = true;
                                            } else {
                                                continue;
                                            }
                                        }
                                        if (parser.getName().equalsIgnoreCase("allowedValue")) {
                                            parser.next();
                                            parser.getText();
                                            variable.allowedValues.add(parser.getText());
                                        }
                                    }
                                    // Cleared so the list's end tag is not taken for the end of
                                    // the whole variable.
                                    flag4 = false;
                                } else if (parser.getName().equalsIgnoreCase("allowedValueRange")) {
                                    parser.next();
                                    do {
                                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                                            break;
                                        }
                                        parser.next();
                                    } while (true);
                                    // A range leaves allowedValues as an empty set; the loop below
                                    // walks minimum, maximum and step up to the allowedValueRange
                                    // end tag.
                                    variable.allowedValues = new HashSet();
                                    flag4 = false;
                                    do {
                                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                                            parser.next();
                                            if ((parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("allowedValueRange")) || parser.getEventType() == XmlPullParser.END_DOCUMENT)
                                                flag4 = true;
                                            else
                                                continue;
                                        }
                                        if (parser.getName().equalsIgnoreCase("minimum")) {
                                            parser.next();
                                            String minimum = parser.getText();
                                        } else if (parser.getName().equalsIgnoreCase("maximum")) {
                                            parser.next();
                                            String maximum = parser.getText();
                                        } else if (parser.getName().equalsIgnoreCase("step")) {
                                            parser.next();
                                            String step = parser.getText();
                                        }
                                    } while (!flag4);
                                    // Cleared for the same reason as after a value list, so the
                                    // variable is not stored at the range's end tag.
                                    flag4 = false;

                                } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                                    parser.next();
                                }
                                // Stored under its name, so a duplicate name replaces the earlier
                                // variable and a missing name gives a null key, which HashMap
                                // accepts.
                                if (flag4) {
                                    stateVariables.put(variable.name, variable);
                                    break;
                                }

                            } while (true);
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Returns after the first table; with no table the outer loop runs to end of
                    // document and leaves stateVariables empty.
                    return;
                }
            } while (parser.next() != XmlPullParser.END_DOCUMENT);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
