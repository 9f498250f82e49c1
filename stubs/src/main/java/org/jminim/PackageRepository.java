// Stand-in for the component runtime's package repository: installed packages and their modules
// with their status, pending installs and removals that a relaunch applies, and the requires and
// conflict checks. Its state is seeded from repository.properties and kept in the data folder.
package org.jminim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

class PackageRepository {
    private static final String[] FIELDS = {".name", ".version", ".update", ".updatePackage", ".requires", ".conflict", ".modules"};

    private final RuntimeHost host;
    private final File file;
    private final Properties state = new Properties();

    PackageRepository(RuntimeHost host, String seed, File file) throws IOException {
        this.host = host;
        this.file = file;
        try (InputStream s = file.exists() ? new FileInputStream(file)
                : RuntimeHost.class.getResourceAsStream(seed)) {
            state.load(s);
        }
    }

    private List<String> list(String key) {
        List<String> result = new ArrayList<>();
        for (String item : state.getProperty(key, "").split(",")) {
            if (!item.trim().isEmpty()) {
                result.add(item.trim());
            }
        }
        return result;
    }

    private void setList(String key, List<String> items) {
        state.setProperty(key, String.join(",", items));
    }

    private String status(String id) {
        return state.getProperty(id + ".status", "");
    }

    private synchronized void save() {
        try (FileOutputStream s = new FileOutputStream(file)) {
            state.store(s, null);
        } catch (IOException e) {
            host.log.error("Unable to save the package repository: " + e.getMessage());
        }
    }

    private static String key(String pkg) {
        return pkg.substring(0, pkg.lastIndexOf('-') + 1);
    }

    private static int compareVersion(String v1, String v2) {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x - y;
            }
        }
        return 0;
    }

    synchronized String getVersion(String name) {
        for (String id : list(".packages")) {
            // a package marked Removed still runs until the relaunch
            if (name.equals(state.getProperty(id + ".name")) && (status(id).contains("Active") || status(id).equals("Removed"))) {
                return state.getProperty(id + ".version");
            }
        }
        return "";
    }

    synchronized String getAllPackageProperties(String propList) {
        StringBuilder s = new StringBuilder();
        for (String id : list(".packages")) {
            s.append(id).append(',').append(status(id));
            for (String prop : propList.split(",")) {
                s.append(',').append(state.getProperty(id + prop, ""));
            }
            s.append(',');
        }
        return s.toString();
    }

    synchronized String getAllPackageStatus() {
        StringBuilder s = new StringBuilder();
        for (String id : list(".packages")) {
            s.append(id).append(',').append(state.getProperty(id + ".name", "")).append(',').append(status(id)).append(',');
        }
        return s.toString();
    }

    synchronized String getAllModuleStatus() {
        StringBuilder s = new StringBuilder();
        for (String module : list(".modules")) {
            s.append(module).append(',').append(state.getProperty(module + ".status", "")).append(',');
        }
        return s.toString();
    }

    /** Whether package id clashes with pkg: another version of it, or named by pkg's conflict list. */
    private static boolean clash(String pkg, String conflict, String id) {
        if (key(id).equals(key(pkg))) {
            return true;
        }
        for (String c : conflict.split(",")) {
            if (!c.trim().isEmpty() && id.startsWith(c.trim())) {
                return true;
            }
        }
        return false;
    }

    /** The installed package that stops pkg from being installed alongside it, or null. */
    private String conflicting(String pkg, String conflict) {
        for (String id : list(".packages")) {
            if (!id.equals(pkg) && !status(id).contains("Removed") && clash(pkg, conflict, id)) {
                return id;
            }
        }
        return null;
    }

    synchronized void check(String name, String requires, String conflict) throws RuntimeActionException {
        for (String req : requires.split(",")) {
            req = req.trim();
            if (req.isEmpty()) {
                continue;
            }
            boolean atLeast = req.startsWith("{ge}");
            String wanted = atLeast ? req.substring(4) : req;
            boolean found = false;
            for (String id : list(".packages")) {
                if (status(id).contains("Removed")) {
                    continue;
                }
                found |= atLeast ? key(id).equals(key(wanted))
                        && compareVersion(id.substring(key(id).length()), wanted.substring(key(wanted).length())) >= 0
                    : id.startsWith(wanted);
            }
            if (!found) {
                throw new RuntimeActionException(841, "Package " + name + " requires " + req);
            }
        }
        String other = conflicting(name, conflict);
        if (other != null && status(other).contains("Original")) {
            throw new RuntimeActionException(842, "Package " + name + " conflicts with package " + other, other);
        }
    }

    void install(String pkg, String pkgUrl, String libUrl) throws RuntimeActionException {
        Properties props = new Properties();
        try (InputStream s = fetch(pkgUrl + pkg + ".jmpkg")) {
            props.load(s);
        } catch (IOException e) {
            throw new RuntimeActionException(840, "Package " + pkg + " is not available: " + e.getMessage());
        }
        synchronized (this) {
            if (list(".packages").contains(pkg)) {
                throw new RuntimeActionException(843, "Package " + pkg + " is already installed");
            }
            check(pkg, props.getProperty(".requires", ""), props.getProperty(".conflict", ""));
            String other = conflicting(pkg, props.getProperty(".conflict", ""));
            if (other != null) {
                throw new RuntimeActionException(844, "Package " + pkg + " conflicts with package " + other, other);
            }
        }
        for (String module : props.getProperty(".modules", "").split(",")) {
            if (!module.trim().isEmpty()) {
                try (InputStream s = fetch(libUrl + module.trim())) {
                    s.readAllBytes();
                } catch (IOException e) {
                    throw new RuntimeActionException(840, "Module " + module + " is not available: " + e.getMessage());
                }
            }
        }
        synchronized (this) {
            for (String field : FIELDS) {
                state.setProperty(pkg + field, props.getProperty(field, ""));
            }
            setStatus(pkg, "Installed");
            List<String> packages = list(".packages");
            packages.add(pkg);
            setList(".packages", packages);
            List<String> modules = list(".modules");
            for (String module : list(pkg + ".modules")) {
                modules.remove(module);
                modules.add(module);
            }
            setList(".modules", modules);
            save();
        }
        host.log.info("Package " + pkg + " installed, pending relaunch");
    }

    private void setStatus(String pkg, String status) {
        state.setProperty(pkg + ".status", status);
        for (String module : list(pkg + ".modules")) {
            state.setProperty(module + ".status", status);
        }
    }

    private void drop(String pkg) {
        List<String> packages = list(".packages");
        packages.remove(pkg);
        setList(".packages", packages);
        List<String> modules = list(".modules");
        for (String module : list(pkg + ".modules")) {
            modules.remove(module);
            state.remove(module + ".status");
        }
        setList(".modules", modules);
        for (String field : FIELDS) {
            state.remove(pkg + field);
        }
        state.remove(pkg + ".status");
    }

    synchronized void remove(String pkg) throws RuntimeActionException {
        String status = status(pkg);
        if (!list(".packages").contains(pkg) || status.contains("Removed")) {
            throw new RuntimeActionException(845, "Package " + pkg + " is not installed");
        }
        if (status.contains("Original")) {
            throw new RuntimeActionException(846, "Package " + pkg + " can't be removed");
        }
        if (status.contains("Installed")) {
            drop(pkg);
        } else {
            setStatus(pkg, "Removed");
        }
        save();
    }

    synchronized void undo(String pkg) throws RuntimeActionException {
        String status = status(pkg);
        if (status.contains("Installed")) {
            drop(pkg);
        } else if (status.contains("Removed")) {
            for (String id : list(".packages")) {
                if (status(id).contains("Installed") && clash(id, state.getProperty(id + ".conflict", ""), pkg)) {
                    throw new RuntimeActionException(844, "Package " + id + " conflicts with package " + pkg, id);
                }
            }
            setStatus(pkg, "Active");
        } else {
            throw new RuntimeActionException(847, "Package " + pkg + " has no pending change");
        }
        save();
    }

    synchronized void applyPending() {
        for (String id : list(".packages")) {
            if (status(id).contains("Removed")) {
                drop(id);
            } else if (status(id).contains("Installed")) {
                setStatus(id, "Active");
            }
        }
        save();
    }

    private InputStream fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", host.systemProperties.getProperty(".programName") + "/" + RuntimeHost.VERSION);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
        }
        return c.getInputStream();
    }
}
