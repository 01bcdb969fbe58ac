/*
 * Keeps two kinds of lookup table in one raw HashMap field: the no-argument constructor fills it
 * with country codes mapped to latitude/longitude pairs, and initPages refills it with attached
 * screens keyed by ScreenType. The shared object from getInstance starts with no map, so the
 * static helpers findPage, isPageActive, pausePage and disposePage return null or do nothing until
 * initPages has run on that same object. getCountryCoords copies one stored pair into a Vector2
 * the caller supplies, and distanceKm turns two such pairs into a great-circle distance. A lookup
 * of one kind against a map filled with the other kind finds no entry rather than failing, because
 * the key types differ.
 */
package app.layouteditor;

import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.rennezo.alrevel.ARC2;

import java.util.ArrayList;
import java.util.HashMap;

import app.relay.Vector2;

/**
 * Lookup holder used in two roles: a coordinate table built by the no-argument constructor, or a
 * page registry built by initPages on an object whose map starts out null.
 */
public final class PageManager {

    /**
     * Shared object created lazily by getInstance; the static page helpers all route through it,
     * so pages registered on any other PageManager are not seen by them.
     */
    public static PageManager instance;

    // Holds country coordinates (keyed by country code) or pages (keyed by ScreenType), depending on the instance
    public HashMap countryCoords = null;

    /**
     * Builds the coordinate table with uppercase two-letter codes as keys; the lookup is
     * case-sensitive, so "us" finds nothing while "US" does.
     */
    public PageManager() {
        countryCoords = new HashMap<String, Vector2>();
        // Each value keeps latitude in x and longitude in y, both in degrees, which is the order
        // distanceKm reads; for example "DE" is stored as x 51.165691, y 10.451526, and a negative
        // x (as for "AR") lies south of the equator while a negative y lies west of the prime
        // meridian.
        countryCoords.put("AD",new Vector2(42.546245,1.601554));
        countryCoords.put("AE",new Vector2(23.424076,53.847818));
        countryCoords.put("AF",new Vector2(33.93911,67.709953));
        countryCoords.put("AG",new Vector2(17.060816,-61.796428));
        countryCoords.put("AI",new Vector2(18.220554,-63.068615));
        countryCoords.put("AL",new Vector2(41.153332,20.168331));
        countryCoords.put("AM",new Vector2(40.069099,45.038189));
        countryCoords.put("AN",new Vector2(12.226079,-69.060087));
        countryCoords.put("AO",new Vector2(-11.202692,17.873887));
        countryCoords.put("AQ",new Vector2(-75.250973,-0.071389));
        countryCoords.put("AR",new Vector2(-38.416097,-63.616672));
        countryCoords.put("AS",new Vector2(-14.270972,-170.132217));
        countryCoords.put("AT",new Vector2(47.516231,14.550072));
        countryCoords.put("AU",new Vector2(-25.274398,133.775136));
        countryCoords.put("AW",new Vector2(12.52111,-69.968338));
        countryCoords.put("AZ",new Vector2(40.143105,47.576927));
        countryCoords.put("BA",new Vector2(43.915886,17.679076));
        countryCoords.put("BB",new Vector2(13.193887,-59.543198));
        countryCoords.put("BD",new Vector2(23.684994,90.356331));
        countryCoords.put("BE",new Vector2(50.503887,4.469936));
        countryCoords.put("BF",new Vector2(12.238333,-1.561593));
        countryCoords.put("BG",new Vector2(42.733883,25.48583));
        countryCoords.put("BH",new Vector2(25.930414,50.637772));
        countryCoords.put("BI",new Vector2(-3.373056,29.918886));
        countryCoords.put("BJ",new Vector2(9.30769,2.315834));
        countryCoords.put("BM",new Vector2(32.321384,-64.75737));
        countryCoords.put("BN",new Vector2(4.535277,114.727669));
        countryCoords.put("BO",new Vector2(-16.290154,-63.588653));
        countryCoords.put("BR",new Vector2(-14.235004,-51.92528));
        countryCoords.put("BS",new Vector2(25.03428,-77.39628));
        countryCoords.put("BT",new Vector2(27.514162,90.433601));
        countryCoords.put("BV",new Vector2(-54.423199,3.413194));
        countryCoords.put("BW",new Vector2(-22.328474,24.684866));
        countryCoords.put("BY",new Vector2(53.709807,27.953389));
        countryCoords.put("BZ",new Vector2(17.189877,-88.49765));
        countryCoords.put("CA",new Vector2(56.130366,-106.346771));
        countryCoords.put("CC",new Vector2(-12.164165,96.870956));
        countryCoords.put("CD",new Vector2(-4.038333,21.758664));
        countryCoords.put("CF",new Vector2(6.611111,20.939444));
        countryCoords.put("CG",new Vector2(-0.228021,15.827659));
        countryCoords.put("CH",new Vector2(46.818188,8.227512));
        countryCoords.put("CI",new Vector2(7.539989,-5.54708));
        countryCoords.put("CK",new Vector2(-21.236736,-159.777671));
        countryCoords.put("CL",new Vector2(-35.675147,-71.542969));
        countryCoords.put("CM",new Vector2(7.369722,12.354722));
        countryCoords.put("CN",new Vector2(35.86166,104.195397));
        countryCoords.put("CO",new Vector2(4.570868,-74.297333));
        countryCoords.put("CR",new Vector2(9.748917,-83.753428));
        countryCoords.put("CU",new Vector2(21.521757,-77.781167));
        countryCoords.put("CV",new Vector2(16.002082,-24.013197));
        countryCoords.put("CX",new Vector2(-10.447525,105.690449));
        countryCoords.put("CY",new Vector2(35.126413,33.429859));
        countryCoords.put("CZ",new Vector2(49.817492,15.472962));
        countryCoords.put("DE",new Vector2(51.165691,10.451526));
        countryCoords.put("DJ",new Vector2(11.825138,42.590275));
        countryCoords.put("DK",new Vector2(56.26392,9.501785));
        countryCoords.put("DM",new Vector2(15.414999,-61.370976));
        countryCoords.put("DO",new Vector2(18.735693,-70.162651));
        countryCoords.put("DZ",new Vector2(28.033886,1.659626));
        countryCoords.put("EC",new Vector2(-1.831239,-78.183406));
        countryCoords.put("EE",new Vector2(58.595272,25.013607));
        countryCoords.put("EG",new Vector2(26.820553,30.802498));
        countryCoords.put("EH",new Vector2(24.215527,-12.885834));
        countryCoords.put("ER",new Vector2(15.179384,39.782334));
        countryCoords.put("ES",new Vector2(40.463667,-3.74922));
        countryCoords.put("ET",new Vector2(9.145,40.489673));
        countryCoords.put("FI",new Vector2(61.92411,25.748151));
        countryCoords.put("FJ",new Vector2(-16.578193,179.414413));
        countryCoords.put("FK",new Vector2(-51.796253,-59.523613));
        countryCoords.put("FM",new Vector2(7.425554,150.550812));
        countryCoords.put("FO",new Vector2(61.892635,-6.911806));
        countryCoords.put("FR",new Vector2(46.227638,2.213749));
        countryCoords.put("GA",new Vector2(-0.803689,11.609444));
        countryCoords.put("GB",new Vector2(55.378051,-3.435973));
        countryCoords.put("GD",new Vector2(12.262776,-61.604171));
        countryCoords.put("GE",new Vector2(42.315407,43.356892));
        countryCoords.put("GF",new Vector2(3.933889,-53.125782));
        countryCoords.put("GG",new Vector2(49.465691,-2.585278));
        countryCoords.put("GH",new Vector2(7.946527,-1.023194));
        countryCoords.put("GI",new Vector2(36.137741,-5.345374));
        countryCoords.put("GL",new Vector2(71.706936,-42.604303));
        countryCoords.put("GM",new Vector2(13.443182,-15.310139));
        countryCoords.put("GN",new Vector2(9.945587,-9.696645));
        countryCoords.put("GP",new Vector2(16.995971,-62.067641));
        countryCoords.put("GQ",new Vector2(1.650801,10.267895));
        countryCoords.put("GR",new Vector2(39.074208,21.824312));
        countryCoords.put("GS",new Vector2(-54.429579,-36.587909));
        countryCoords.put("GT",new Vector2(15.783471,-90.230759));
        countryCoords.put("GU",new Vector2(13.444304,144.793731));
        countryCoords.put("GW",new Vector2(11.803749,-15.180413));
        countryCoords.put("GY",new Vector2(4.860416,-58.93018));
        countryCoords.put("GZ",new Vector2(31.354676,34.308825));
        countryCoords.put("HK",new Vector2(22.396428,114.109497));
        countryCoords.put("HM",new Vector2(-53.08181,73.504158));
        countryCoords.put("HN",new Vector2(15.199999,-86.241905));
        countryCoords.put("HR",new Vector2(45.1,15.2));
        countryCoords.put("HT",new Vector2(18.971187,-72.285215));
        countryCoords.put("HU",new Vector2(47.162494,19.503304));
        countryCoords.put("ID",new Vector2(-0.789275,113.921327));
        countryCoords.put("IE",new Vector2(53.41291,-8.24389));
        countryCoords.put("IL",new Vector2(31.046051,34.851612));
        countryCoords.put("IM",new Vector2(54.236107,-4.548056));
        countryCoords.put("IN",new Vector2(20.593684,78.96288));
        countryCoords.put("IO",new Vector2(-6.343194,71.876519));
        countryCoords.put("IQ",new Vector2(33.223191,43.679291));
        countryCoords.put("IR",new Vector2(32.427908,53.688046));
        countryCoords.put("IS",new Vector2(64.963051,-19.020835));
        countryCoords.put("IT",new Vector2(41.87194,12.56738));
        countryCoords.put("JE",new Vector2(49.214439,-2.13125));
        countryCoords.put("JM",new Vector2(18.109581,-77.297508));
        countryCoords.put("JO",new Vector2(30.585164,36.238414));
        countryCoords.put("JP",new Vector2(36.204824,138.252924));
        countryCoords.put("KE",new Vector2(-0.023559,37.906193));
        countryCoords.put("KG",new Vector2(41.20438,74.766098));
        countryCoords.put("KH",new Vector2(12.565679,104.990963));
        countryCoords.put("KI",new Vector2(-3.370417,-168.734039));
        countryCoords.put("KM",new Vector2(-11.875001,43.872219));
        countryCoords.put("KN",new Vector2(17.357822,-62.782998));
        countryCoords.put("KP",new Vector2(40.339852,127.510093));
        countryCoords.put("KR",new Vector2(35.907757,127.766922));
        countryCoords.put("KW",new Vector2(29.31166,47.481766));
        countryCoords.put("KY",new Vector2(19.513469,-80.566956));
        countryCoords.put("KZ",new Vector2(48.019573,66.923684));
        countryCoords.put("LA",new Vector2(19.85627,102.495496));
        countryCoords.put("LB",new Vector2(33.854721,35.862285));
        countryCoords.put("LC",new Vector2(13.909444,-60.978893));
        countryCoords.put("LI",new Vector2(47.166,9.555373));
        countryCoords.put("LK",new Vector2(7.873054,80.771797));
        countryCoords.put("LR",new Vector2(6.428055,-9.429499));
        countryCoords.put("LS",new Vector2(-29.609988,28.233608));
        countryCoords.put("LT",new Vector2(55.169438,23.881275));
        countryCoords.put("LU",new Vector2(49.815273,6.129583));
        countryCoords.put("LV",new Vector2(56.879635,24.603189));
        countryCoords.put("LY",new Vector2(26.3351,17.228331));
        countryCoords.put("MA",new Vector2(31.791702,-7.09262));
        countryCoords.put("MC",new Vector2(43.750298,7.412841));
        countryCoords.put("MD",new Vector2(47.411631,28.369885));
        countryCoords.put("ME",new Vector2(42.708678,19.37439));
        countryCoords.put("MG",new Vector2(-18.766947,46.869107));
        countryCoords.put("MH",new Vector2(7.131474,171.184478));
        countryCoords.put("MK",new Vector2(41.608635,21.745275));
        countryCoords.put("ML",new Vector2(17.570692,-3.996166));
        countryCoords.put("MM",new Vector2(21.913965,95.956223));
        countryCoords.put("MN",new Vector2(46.862496,103.846656));
        countryCoords.put("MO",new Vector2(22.198745,113.543873));
        countryCoords.put("MP",new Vector2(17.33083,145.38469));
        countryCoords.put("MQ",new Vector2(14.641528,-61.024174));
        countryCoords.put("MR",new Vector2(21.00789,-10.940835));
        countryCoords.put("MS",new Vector2(16.742498,-62.187366));
        countryCoords.put("MT",new Vector2(35.937496,14.375416));
        countryCoords.put("MU",new Vector2(-20.348404,57.552152));
        countryCoords.put("MV",new Vector2(3.202778,73.22068));
        countryCoords.put("MW",new Vector2(-13.254308,34.301525));
        countryCoords.put("MX",new Vector2(23.634501,-102.552784));
        countryCoords.put("MY",new Vector2(4.210484,101.975766));
        countryCoords.put("MZ",new Vector2(-18.665695,35.529562));
        countryCoords.put("NA",new Vector2(-22.95764,18.49041));
        countryCoords.put("NC",new Vector2(-20.904305,165.618042));
        countryCoords.put("NE",new Vector2(17.607789,8.081666));
        countryCoords.put("NF",new Vector2(-29.040835,167.954712));
        countryCoords.put("NG",new Vector2(9.081999,8.675277));
        countryCoords.put("NI",new Vector2(12.865416,-85.207229));
        countryCoords.put("NL",new Vector2(52.132633,5.291266));
        countryCoords.put("NO",new Vector2(60.472024,8.468946));
        countryCoords.put("NP",new Vector2(28.394857,84.124008));
        countryCoords.put("NR",new Vector2(-0.522778,166.931503));
        countryCoords.put("NU",new Vector2(-19.054445,-169.867233));
        countryCoords.put("NZ",new Vector2(-40.900557,174.885971));
        countryCoords.put("OM",new Vector2(21.512583,55.923255));
        countryCoords.put("PA",new Vector2(8.537981,-80.782127));
        countryCoords.put("PE",new Vector2(-9.189967,-75.015152));
        countryCoords.put("PF",new Vector2(-17.679742,-149.406843));
        countryCoords.put("PG",new Vector2(-6.314993,143.95555));
        countryCoords.put("PH",new Vector2(12.879721,121.774017));
        countryCoords.put("PK",new Vector2(30.375321,69.345116));
        countryCoords.put("PL",new Vector2(51.919438,19.145136));
        countryCoords.put("PM",new Vector2(46.941936,-56.27111));
        countryCoords.put("PN",new Vector2(-24.703615,-127.439308));
        countryCoords.put("PR",new Vector2(18.220833,-66.590149));
        countryCoords.put("PS",new Vector2(31.952162,35.233154));
        countryCoords.put("PT",new Vector2(39.399872,-8.224454));
        countryCoords.put("PW",new Vector2(7.51498,134.58252));
        countryCoords.put("PY",new Vector2(-23.442503,-58.443832));
        countryCoords.put("QA",new Vector2(25.354826,51.183884));
        countryCoords.put("RE",new Vector2(-21.115141,55.536384));
        countryCoords.put("RO",new Vector2(45.943161,24.96676));
        countryCoords.put("RS",new Vector2(44.016521,21.005859));
        countryCoords.put("RU",new Vector2(61.52401,105.318756));
        countryCoords.put("RW",new Vector2(-1.940278,29.873888));
        countryCoords.put("SA",new Vector2(23.885942,45.079162));
        countryCoords.put("SB",new Vector2(-9.64571,160.156194));
        countryCoords.put("SC",new Vector2(-4.679574,55.491977));
        countryCoords.put("SD",new Vector2(12.862807,30.217636));
        countryCoords.put("SE",new Vector2(60.128161,18.643501));
        countryCoords.put("SG",new Vector2(1.352083,103.819836));
        countryCoords.put("SH",new Vector2(-24.143474,-10.030696));
        countryCoords.put("SI",new Vector2(46.151241,14.995463));
        countryCoords.put("SJ",new Vector2(77.553604,23.670272));
        countryCoords.put("SK",new Vector2(48.669026,19.699024));
        countryCoords.put("SL",new Vector2(8.460555,-11.779889));
        countryCoords.put("SM",new Vector2(43.94236,12.457777));
        countryCoords.put("SN",new Vector2(14.497401,-14.452362));
        countryCoords.put("SO",new Vector2(5.152149,46.199616));
        countryCoords.put("SR",new Vector2(3.919305,-56.027783));
        countryCoords.put("ST",new Vector2(0.18636,6.613081));
        countryCoords.put("SV",new Vector2(13.794185,-88.89653));
        countryCoords.put("SY",new Vector2(34.802075,38.996815));
        countryCoords.put("SZ",new Vector2(-26.522503,31.465866));
        countryCoords.put("TC",new Vector2(21.694025,-71.797928));
        countryCoords.put("TD",new Vector2(15.454166,18.732207));
        countryCoords.put("TF",new Vector2(-49.280366,69.348557));
        countryCoords.put("TG",new Vector2(8.619543,0.824782));
        countryCoords.put("TH",new Vector2(15.870032,100.992541));
        countryCoords.put("TJ",new Vector2(38.861034,71.276093));
        countryCoords.put("TK",new Vector2(-8.967363,-171.855881));
        countryCoords.put("TL",new Vector2(-8.874217,125.727539));
        countryCoords.put("TM",new Vector2(38.969719,59.556278));
        countryCoords.put("TN",new Vector2(33.886917,9.537499));
        countryCoords.put("TO",new Vector2(-21.178986,-175.198242));
        countryCoords.put("TR",new Vector2(38.963745,35.243322));
        countryCoords.put("TT",new Vector2(10.691803,-61.222503));
        countryCoords.put("TV",new Vector2(-7.109535,177.64933));
        countryCoords.put("TW",new Vector2(23.69781,120.960515));
        countryCoords.put("TZ",new Vector2(-6.369028,34.888822));
        countryCoords.put("UA",new Vector2(48.379433,31.16558));
        countryCoords.put("UG",new Vector2(1.373333,32.290275));
        countryCoords.put("US",new Vector2(37.09024,-95.712891));
        countryCoords.put("UY",new Vector2(-32.522779,-55.765835));
        countryCoords.put("UZ",new Vector2(41.377491,64.585262));
        countryCoords.put("VA",new Vector2(41.902916,12.453389));
        countryCoords.put("VC",new Vector2(12.984305,-61.287228));
        countryCoords.put("VE",new Vector2(6.42375,-66.58973));
        countryCoords.put("VG",new Vector2(18.420695,-64.639968));
        countryCoords.put("VI",new Vector2(18.335765,-64.896335));
        countryCoords.put("VN",new Vector2(14.058324,108.277199));
        countryCoords.put("VU",new Vector2(-15.376706,166.959158));
        countryCoords.put("WF",new Vector2(-13.768752,-177.156097));
        countryCoords.put("WS",new Vector2(-13.759029,-172.104629));
        countryCoords.put("XK",new Vector2(42.602636,20.902977));
        countryCoords.put("YE",new Vector2(15.552727,48.516388));
        countryCoords.put("YT",new Vector2(-12.8275,45.166244));
        countryCoords.put("ZA",new Vector2(-30.559482,22.937506));
        countryCoords.put("ZM",new Vector2(-13.133897,27.849332));
        countryCoords.put("ZW",new Vector2(-19.015438,29.154857));
    }

    /**
     * Ignores variant and leaves countryCoords null, so an object built this way has neither
     * coordinates nor pages until initPages is called on it.
     */
    public PageManager(int variant) {}

    /**
     * Multiplier from degrees to radians; for example 90 degrees times degToRad gives about
     * 1.5708, the value Math.sin and Math.cos expect.
     */
    private final static double degToRad = Math.PI / 180.0;

    /**
     * Registers one attached screen per ScreenType, replacing whatever the map held before,
     * including the coordinate table if this object was built with the no-argument constructor.
     * Both ctx and parent are handed unchanged to every screen's attach call, in the order the
     * screens are listed here.
     */
    public void initPages(ARC2 ctx, RelativeLayout parent) {
        // The field is swapped to the new empty map before any attach call, so if an attach throws
        // partway, getPage sees only the screens registered up to that point and the old contents
        // are already gone.
        countryCoords = new HashMap<>();

        // a fresh instance here, while EMPTY gets the shared one
        SplashScreen initScreen = new SplashScreen(1);
        // Each screen is attached before it is put in the map, so any screen getPage can return
        // has already had attach run on it.
        initScreen.attach(ctx, parent);
        countryCoords.put(ScreenType.INIT, initScreen);
        LoginScreen loginScreen = new LoginScreen();
        loginScreen.attach(ctx, parent);
        countryCoords.put(ScreenType.LOGIN, loginScreen);
        PcListFragment pcListFragment = new PcListFragment();
        pcListFragment.attach(ctx, parent);
        countryCoords.put(ScreenType.PCLIST, pcListFragment);
        LayoutSelectionFragment layoutSelectionFragment = new LayoutSelectionFragment();
        layoutSelectionFragment.attach(ctx, parent);
        countryCoords.put(ScreenType.LAYOUT_SELECTION, layoutSelectionFragment);
        LayoutEditorFragment layoutEditorFragment = new LayoutEditorFragment();
        layoutEditorFragment.attach(ctx, parent);
        countryCoords.put(ScreenType.LAYOUT_EDITOR, layoutEditorFragment);
        AvSettingsScreen avSettingsScreen = new AvSettingsScreen();
        avSettingsScreen.attach(ctx, parent);
        countryCoords.put(ScreenType.AVSETTINGS, avSettingsScreen);
        GeneralSettingsMenu generalSettingsMenu = new GeneralSettingsMenu();
        generalSettingsMenu.attach(ctx, parent);
        countryCoords.put(ScreenType.GENERAL_SETTINGS, generalSettingsMenu);
        // Declared with the Screen type rather than its own class, which is all the map and
        // getPage need since the map hands values back as Screen.
        Screen infoMenu = new InfoMenu();
        infoMenu.attach(ctx, parent);
        countryCoords.put(ScreenType.INFO, infoMenu);
        FavoritesScreen favoritesScreen = new FavoritesScreen();
        favoritesScreen.attach(ctx, parent);
        countryCoords.put(ScreenType.FAVORITES, favoritesScreen);
        InGameEditMenu inGameEditMenu = new InGameEditMenu();
        inGameEditMenu.attach(ctx, parent);
        countryCoords.put(ScreenType.INGAME_EDIT, inGameEditMenu);
        WebBrowserScreen webBrowserScreen = new WebBrowserScreen();
        webBrowserScreen.attach(ctx, parent);
        countryCoords.put(ScreenType.WEB_BROWSER, webBrowserScreen);
        EulaScreen eulaScreen = new EulaScreen();
        eulaScreen.attach(ctx, parent);
        countryCoords.put(ScreenType.EULA, eulaScreen);
        CreateAccountScreen createAccountScreen = new CreateAccountScreen();
        createAccountScreen.attach(ctx, parent);
        countryCoords.put(ScreenType.CREATE_ACCOUNT, createAccountScreen);
        RootScreen rootScreen = new RootScreen();
        rootScreen.attach(ctx, parent);
        countryCoords.put(ScreenType.ROOT, rootScreen);
        ReconnectScreen reconnectScreen = new ReconnectScreen();
        reconnectScreen.attach(ctx, parent);
        countryCoords.put(ScreenType.RECONNECT, reconnectScreen);
        TutorialPage tutorialPage = new TutorialPage();
        tutorialPage.attach(ctx, parent);
        countryCoords.put(ScreenType.TUTORIAL, tutorialPage);
        // EMPTY is registered with the object returned by SplashScreen.getInstance, unlike INIT,
        // so attach here runs on that shared object with the same ctx and parent.
        Screen emptyScreen = SplashScreen.getInstance();
        emptyScreen.attach(ctx, parent);
        countryCoords.put(ScreenType.EMPTY, emptyScreen);
    }

    /**
     * Returns null when the map was never filled, and also when the map holds coordinates, since a
     * ScreenType key is then absent; the cast to Screen only runs on a value found under a
     * ScreenType key.
     */
    public Screen getPage(ScreenType type) {
        return countryCoords != null ? (Screen) countryCoords.get(type) : null;
    }

    /**
     * Reports the outcome as a status code rather than a return value: 0 after copying the stored
     * pair into outPos, 1 when the code has no entry. The map must not be null here, so this suits
     * an object built with the no-argument constructor; after initPages any String code misses the
     * ScreenType keys and yields 1.
     */
    public int getCountryCoords(String countryCode, Vector2 outPos) {
        Vector2 pos = (Vector2) countryCoords.get(countryCode);
        // A miss returns before outPos is touched, so the caller's object keeps whatever values it
        // already had; for example "XX" gives 1 and leaves outPos unchanged.
        if ( pos == null ) {
            return 1;
        }

        // Copies field by field into the caller's object instead of replacing the reference, so
        // outPos must be a non-null Vector2 whenever the code is found.
        outPos.x = pos.x;
        outPos.y = pos.y;
        return 0;
    }

    // Great-circle distance in kilometres (haversine formula)
    public static double distanceKm(Vector2 a, Vector2 b) {
        // Reads x as latitude and y as longitude in degrees, matching the stored table, and
        // converts each to radians before any trigonometry.
        double aLat = a.x * degToRad;
        double aLng = a.y * degToRad;
        double bLat = b.x * degToRad;
        double bLng = b.y * degToRad;

        // Half the latitude and longitude differences go into sine, giving the two squared terms
        // the haversine sum needs; when a and b are equal both are 0 and the distance comes out 0.
        double aSin = Math.sin((bLat - aLat)/2.0);
        double bSin = Math.sin((bLng - aLng)/2.0);
        // Worked example: a at (0, 0) and b at (0, 90) give aSin 0 and bSin sin(45°) ≈ 0.7071, so
        // the root is sqrt(0.5) ≈ 0.7071, asin gives π/4, and doubling yields the central angle
        // π/2 ≈ 1.5708 radians.
        double dx = 2.0 * Math.asin(
                Math.sqrt(aSin * aSin + Math.cos(aLat) * Math.cos(bLat) * bSin * bSin)
        );
        // Scales the central angle by a mean Earth radius of 6371 km; the example above becomes
        // about 1.5708 × 6371 ≈ 10007.5 km, a quarter of the circumference.
        return 6371.0 * dx;
    }

    /**
     * Synchronized so that concurrent first calls share one created object; the result has a null
     * map, so pages must be registered through initPages on this exact object before the static
     * helpers can find any.
     */
    public static synchronized PageManager getInstance() {
        if ( instance == null ) {
            PageManager manager = new PageManager(0);
            new Handler(Looper.getMainLooper());
            // Leaves the shared object with no map, so getPage returns null for every type until
            // initPages assigns one.
            manager.countryCoords = null;
            instance = manager;
        }
        return instance;
    }

    /**
     * Looks the page up on the shared object; the result is null if initPages has not been run on
     * it or the type was not registered.
     */
    public static Screen findPage(ScreenType screen) {
        return PageManager.getInstance().getPage(screen);
    }

    /**
     * True only when the page is registered and its isShown reports true; the null check comes
     * first, so an unregistered type yields false instead of a NullPointerException.
     */
    public static boolean isPageActive(ScreenType screen) {
        return PageManager.getInstance().getPage(screen) != null &&
                PageManager.getInstance().getPage(screen).isShown();
    }

    /**
     * Calls release on the registered page and silently does nothing when the shared object has no
     * page for that type.
     */
    public static void pausePage(ScreenType screen) {
        Screen page = PageManager.getInstance().getPage(screen);
        if (page != null ) page.release();
    }

    /**
     * Calls hide on the registered page; a missing map or missing entry makes this a no-op, and
     * the page stays in the map afterwards, so findPage still returns it.
     */
    public static void disposePage(ScreenType screen) {
        Screen page = PageManager.getInstance().getPage(screen);
        if (page != null ) page.hide();
    }
}
