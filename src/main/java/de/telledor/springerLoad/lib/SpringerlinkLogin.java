/*
 * Holds the application settings and login state as one shared instance. Settings are read from
 * config.cfg in the working directory when the instance is first created, and each setter updates
 * its field and rewrites the whole file. doLogin rebuilds the shared Browser, applies the proxy
 * and optionally posts the stored credentials to the site's login form. checkLogin then scrapes
 * the home page to decide whether a user is logged in or an institution is recognized. loginOk
 * combines those two flags.
 */
package de.telledor.springerLoad.lib;

import de.telledor.springerLoad.lib.http.Browser;
import de.telledor.springerLoad.lib.http.HttpIOException;
import de.telledor.springerLoad.lib.http.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpringerlinkLogin {

    /**
     * Read from the useSpringerLogin key: "yes" in any case means true, anything else false, and
     * the default is "no".
     */
    boolean useSpringerLogin;
    private String username;
    private String password;
    /**
     * Set only by checkLogin from the user-name link; false until checkLogin has run.
     */
    boolean userLoggedIn;
    private String springerUser;
    private boolean useProxy;
    private String proxyHost;
    private String proxyUser;
    private String proxyPass;
    private int proxyPort;
    /**
     * Set only by checkLogin when the page shows a "Recognized As" list and no notRecognized
     * marker.
     */
    boolean springerRecognized;
    /**
     * Comma-joined recognized names, empty after a checkLogin that found none.
     */
    String recognizedString;
    private boolean mergeAfterDownload;
    private String lastDownloadPath;
    /**
     * A relative path, so the file is resolved against the process working directory.
     */
    private final static String configFilePath = "config.cfg";
    Properties properties;
    File configFile;
    private static SpringerlinkLogin instance;

    /**
     * Created on the first call; every later caller shares the same instance and its settings.
     */
    public static SpringerlinkLogin getInstance() {
        if (instance == null) {
            instance = new SpringerlinkLogin();
        }

        return instance;
    }
    /**
     * Keeps "unknown" until the first checkLogin replaces it.
     */
    private String loggedinUser = "unknown";

    private SpringerlinkLogin() {
        configFile = new File(configFilePath);
        // The file is created empty so that the load step below has something to read; a creation
        // failure is only logged.
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
            } catch (IOException ex) {
                Logger.getLogger(SpringerlinkLogin.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        properties = new Properties();
        // If opening or reading fails, the fields keep their Java defaults rather than the
        // getProperty defaults: null strings, false flags and proxyPort 0.
        try (FileInputStream input = new FileInputStream(configFile)) {
            properties.load(input);
            useSpringerLogin = properties.getProperty("useSpringerLogin","no").equalsIgnoreCase("yes");
            username = properties.getProperty("username");
            password = properties.getProperty("password");
            useProxy = properties.getProperty("useProxy","no").equalsIgnoreCase("yes");
            proxyHost = properties.getProperty("proxyHost");
            proxyUser = properties.getProperty("proxyUser");
            proxyPass = properties.getProperty("proxyPass");
            // Defaults to "yes", so merging is on unless the config says otherwise.
            mergeAfterDownload = properties.getProperty("mergeAfterDownload","yes").equalsIgnoreCase("yes");
            lastDownloadPath = properties.getProperty("lastDownloadPath",new File(".").getAbsolutePath());

            // Defaults to 8080 when the key is absent.
            proxyPort = Integer.parseInt(properties.getProperty("proxyPort","8080"));
        } catch (IOException ex) {
            Logger.getLogger(SpringerlinkLogin.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void doLogin() throws HttpIOException {
        // The reset comes before setProxy so that the proxy applies to the fresh Browser; each
        // doLogin starts a new session.
        Browser.reset();
        if (useProxy) {
            Browser.getBrowser().setProxy(proxyHost, proxyPort, proxyUser, proxyPass);
        }

        if (useSpringerLogin) {
            String content;
            try {
                content = Browser.getBrowser().getContent(new URI("http://www.springerlink.com/"));
            } catch (URISyntaxException ex) {
                Logger.getLogger(SpringerlinkLogin.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }

            // Captures the login form's action attribute. If the form is not found, nothing is
            // posted, but checkLogin still runs.
            Pattern p = Pattern.compile("<form id=\"LoginForm\" class=\"hideOffScreen\" action=\"([^\"]*)", Pattern.MULTILINE);
            Matcher m = p.matcher(content);
            if (m.find()) {
                try {
                    // The credentials go to Springerlink over HTTPS only; the form gives the path.
                    URI action = new URI(m.group(1));
                    // Only the path and query are taken from the action; the scheme and host are
                    // fixed.
                    URI loginUri = new URI("https", "www.springerlink.com", action.getPath(), action.getQuery(), null);
                    // A TreeMap keeps the form fields ordered by key: Password, ReturnUrl,
                    // Username.
                    Map<String, String> postData = new TreeMap<String, String>();
                    postData.put("ReturnUrl", "http://www.springerlink.com/");
                    postData.put("Username", username);
                    postData.put("Password", password);
                    Response response = Browser.getBrowser().doHttpPost(loginUri, postData);
                    response.getContentString();
                } catch (URISyntaxException ex) {
                    Logger.getLogger(SpringerlinkLogin.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // Runs even when login is disabled or the form is missing, so recognition alone can still
        // make loginOk true.
        checkLogin();
    }

    private void checkLogin() throws HttpIOException {
        // All state is reset before the fetch, so every early return below leaves the logged-out
        // values.
        springerRecognized = false;
        recognizedString = "";
        loggedinUser = "Nicht eingeloggt!";
        userLoggedIn = false;
        String content;
        try {
            content = Browser.getBrowser().getContent(new URI("http://www.springerlink.com/"));
        } catch (URISyntaxException ex) {
            Logger.getLogger(SpringerlinkLogin.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        Pattern p = Pattern.compile("Welcome to SpringerLink", Pattern.MULTILINE);
        Matcher m = p.matcher(content);
        // Without the welcome text, the user and recognition checks are skipped and everything
        // stays reset.
        if (!m.find()) {
            return;
        }

        //Benutzername Herauslesen
        p = Pattern.compile("<a id=\"UserNameLink\" class=\"logged-in\" title='([^']*)'", Pattern.MULTILINE);
        m = p.matcher(content);
        if (m.find()) {
            loggedinUser = m.group(1);
            userLoggedIn = true;
        }

        //Springer Lizenzen heruasexen
        p = Pattern.compile("class=\"notRecognized\"", Pattern.MULTILINE);
        m = p.matcher(content);
        if (!m.find()) {
            p = Pattern.compile("<li class=\"recognizedAs\">Recognized As: <ul>(.*?)</ul>", Pattern.DOTALL | Pattern.MULTILINE);
            m = p.matcher(content);
            if (m.find()) {
                recognizedString = m.group(1);
                // For example, "<li>A</li><li>B</li>" becomes "<li>A, B</li>" here, before
                // Tools.removeTags and trim.
                recognizedString = recognizedString.replace("</li><li>", ", ");
                recognizedString = Tools.removeTags(recognizedString);
                recognizedString = recognizedString.trim();
                springerRecognized = true;
            }
        }


    }

    /**
     * Login successfull
     * @return login successfull
     */
    public boolean loginOk() {
        // Either a logged-in user or a recognized institution is enough.
        return springerRecognized || userLoggedIn;
    }

    /**
     * Get current logged in username
     * @return username.
     */
    public String getLoggedinUser() {
        return loggedinUser;
    }

    /**
     * Get password for springerlink
     * @return passwrod
     */
    public String getPassword() {
        return password;
    }

    /**
     * Set the password and save to config
     * @param password
     */
    public void setPassword(String password) throws IOException {
        this.password = password;
        setProperty("password", password);
    }

    /**
     * Get actual username
     * @return username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Set the username for springlink and save to config
     * @param username
     */
    public void setUsername(String username) throws IOException {
        this.username = username;
        setProperty("username", username);
    }

    /**
     * Get the proxy host
     * @return host
     */
    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * Set the proxyhost and save
     * @param proxyHost
     */
    public void setProxyHost(String proxyHost) throws IOException {
        this.proxyHost = proxyHost;
        setProperty("proxyHost", proxyHost);
    }

    /**
     * Get the proxy password
     * @return proy passw
     */
    public String getProxyPass() {
        return proxyPass;
    }

    /**
     * Set the proxy password
     * @param proxyPass
     */
    public void setProxyPass(String proxyPass) throws IOException {
        this.proxyPass = proxyPass;
        setProperty("proxyPass", proxyPass);
    }

    /**
     * get the proxy username
     * @return proxy username
     */
    public String getProxyUser() {
        return proxyUser;
    }

    /**
     * Set the proxy username
     * @param proxyUser
     */
    public void setProxyUser(String proxyUser) throws IOException {
        this.proxyUser = proxyUser;
        setProperty("proxyUser", proxyUser);
    }

    /**
     * Will a springerlogin done
     * @return springer login enabled
     */
    public boolean isUseSpringerLogin() {
        return useSpringerLogin;
    }

    /**
     * Set if the login with springer should be done
     * @param useSprinerLogin
     */
    public void setUseSpringerLogin(boolean useSprinerLogin) throws IOException {
        this.useSpringerLogin = useSprinerLogin;
        // Stored as "yes"/"no" to match the constructor's case-insensitive parsing; the other
        // boolean setters do the same.
        setProperty("useSpringerLogin", useSprinerLogin ? "yes" : "no");
    }

    /**
     * use proxy
     * @return proxy used
     */
    public boolean isUseProxy() {
        return useProxy;
    }

    /**
     * set useProxy and save to config
     * @param useProxy
     */
    public void setUseProxy(boolean useProxy) throws IOException {
        this.useProxy = useProxy;
        setProperty("useProxy", useProxy ? "yes" : "no");
    }

    /**
     * Stores every property, including loaded keys that were never set, and overwrites the whole
     * file with the comment header each time.
     */
    private void setProperty(String key, String value) throws IOException {
        properties.setProperty(key, value);
        try (FileOutputStream output = new FileOutputStream(configFile)) {
            properties.store(output, "Springerlink Downloader Config");
        }
    }

    /**
     * Did the springerlink recognized the user
     * @return user registered
     */
    public boolean isSpringerRecognized() {
        return springerRecognized;
    }

    /**
     * Is the user logged order
     * @return is user logged in
     */
    public boolean isUserLoggedIn() {
        return userLoggedIn;
    }

    /**
     * Get the springer Recognisation string.
     * @return recogonisation string
     */
    public String getSpringerRecognizedString() {
        return recognizedString;
    }

    /**
     * In memory only: not saved, and replaced by the next checkLogin.
     */
    public void setSpringerRecognizedString(String springerRecognizedString) {
        this.recognizedString = springerRecognizedString;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) throws IOException {
        this.proxyPort = proxyPort;
        // Saved as a decimal string, which the constructor reads back with Integer.parseInt.
        setProperty("proxyPort", Integer.toString(proxyPort));
    }

    public String getLastDownloadPath() {
        return lastDownloadPath;
    }

    public void setLastDownloadPath(String lastDownloadPath) throws IOException {
        this.lastDownloadPath = lastDownloadPath;
        setProperty("lastDownloadPath", lastDownloadPath);
    }

    public boolean isMergeAfterDownload() {
        return mergeAfterDownload;
    }

    public void setMergeAfterDownload(boolean mergeAfterDownload) throws IOException {
        this.mergeAfterDownload = mergeAfterDownload;
        setProperty("mergeAfterDownload", mergeAfterDownload ? "yes" : "no");
    }


    
}
