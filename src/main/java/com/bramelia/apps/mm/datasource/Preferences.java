/*
 * Keeps string key/value preferences in memory, loaded from a JsonPreferences whose theJson holds
 * an array of [key, value] pairs. Static getters cache one instance per preferences type in
 * separate maps for computer, user, institution and employment. Server-backed instances are
 * created through ServerSession, which also serves as their Saviour, while computer instances read
 * and write a JSON file. A changing put calls saveSoon, which debounces through
 * DataUtils.callmeOnce so a burst of changes saves once, about 200 ms after the last.
 * incomingFromServer replaces cached instances with records the server sends.
 */
package com.bramelia.apps.mm.datasource;

import com.bramelia.comps.MedicalConstants;
import com.bramelia.comps.data.json.JsonPreferences;
import com.bramelia.comps.util.JsonUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * String key/value preferences, stored in a local file for the computer or in JsonPreferences
 * on the server for user, institution and employment. Changes are saved shortly after they are made.
 */
public class Preferences {

    /**
     * Persists a whole Preferences object. The computer-level saviour does this through toJson.
     */
    public interface Saviour {
        void save(Preferences p);
    }

    /**
     * Random per-instance id used as the debounce task id, so saves of different instances never
     * cancel each other.
     */
    private final long _id = DataUtils.RAND.nextLong();

    private static final ConcurrentHashMap<MedicalConstants.PreferencesType, Preferences> _cacheForComputer = new ConcurrentHashMap<>();

    /**
     * Returns the cached instance for the type. Otherwise it asks the session to find or create
     * the server record and caches a wrapper that saves through the session.
     */
    public static Preferences getInstanceForEmployment(MedicalConstants.PreferencesType type,
                                                       ServerSession session) throws Exception {
        Preferences ret = _cacheForEmployment.get(type);
        if (ret == null) {
            JsonPreferences json = session.findOrCreatePreferencesForEmployment(type);
            ret = new Preferences(json, session);
            _cacheForEmployment.put(type, ret);
        }
        return ret;
    }

    private static final ConcurrentHashMap<MedicalConstants.PreferencesType, Preferences> _cacheForEmployment = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<MedicalConstants.PreferencesType, Preferences> _cacheForGlobalInstitution = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<MedicalConstants.PreferencesType, Preferences> _cacheForUser = new ConcurrentHashMap<>();

    /**
     * Routes by owner fields: both user and institution means employment, only user means user,
     * only institution means global institution, and neither is only logged. The new instance
     * replaces any cached one, so later getters return the server's data.
     */
    public static void incomingFromServer(JsonPreferences prefs, ServerSession session) {
        if (prefs.theType == null) {
            System.err.println("Do we maybe now have a new type of preferences in development?");
            return;
        }
        try {
            if (prefs.institution == null && prefs.realUser == null) {
                System.err.println("next.institution == null && next.realUser == null for " + prefs.id);
            } else  if (prefs.realUser != null && prefs.institution != null) {
                _cacheForEmployment.put(prefs.theType, new Preferences(prefs, session));
            } else if (prefs.realUser != null) {
                _cacheForUser.put(prefs.theType, new Preferences(prefs, session));
            } else if (prefs.institution != null) {
                _cacheForGlobalInstitution.put(prefs.theType, new Preferences(prefs, session));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final JsonPreferences _data;
    private final ConcurrentHashMap<String, String> _map;
    private Saviour _saviour;

    /**
     * A null or empty theJson gives an empty map. Each pair's first entry is the key, and a
     * repeated key keeps its last value. Keys and values must be non-null, as ConcurrentHashMap
     * rejects nulls.
     */
    public Preferences(JsonPreferences json, Saviour saviour) {
        _saviour = saviour;
        String[][] array = null;
        _data = json;
        if (json.theJson != null && json.theJson.length() != 0) {
            array = JsonUtils.GSON.fromJson(json.theJson, String[][].class);
        }
        _map = new ConcurrentHashMap<>(array == null ? 5 :
                array.length);
        if (array != null) {
            for (String[] pair: array) {
                _map.put(pair[0], pair[1]);
            }
        }
    }

    /**
     * Keys that do not parse as long are logged and skipped, so keys "12" and "x" give {12}.
     */
    public Set<Long> toLongKeySet() {
        HashSet<Long> ret = new HashSet<>(_map.size());
        for (String next : _map.keySet()) {
            try {
                ret.add(Long.parseLong(next));
            } catch (Exception e) {
                System.err.println("Not long: " + next);
            }
        }
        return ret;
    }

    /**
     * Only the exact string "true" counts; a missing key or "TRUE" gives false.
     */
    public boolean existsTrueBoolean(String key) {
        String value = get(key);
        return value != null && value.equals("true");
    }

    /**
     * Writes the pairs into the wrapped JsonPreferences and returns that same object. The pair
     * order follows the map's iteration order.
     */
    public JsonPreferences toJson() {
        Set<Map.Entry<String, String>> entries = _map.entrySet();
        int i=0;
        String[][] data = new String[entries.size()][];
        for (Map.Entry<String, String> next: entries) {
            data[i++] = new String[]{next.getKey(), next.getValue()};
        }
        _data.theJson = JsonUtils.GSON.toJson(data);
        return _data;
    }

    /**
     * Stores the file as preferences/<type name>.json under the app data folder. A missing file
     * yields empty preferences, and each save rewrites the whole file.
     */
    public static Preferences getInstanceForComputer(MedicalConstants.PreferencesType type) {
        Preferences ret = _cacheForComputer.get(type);
        if (ret == null) {
            File folder = new File(ServerSession.getAppDataFolder(), "preferences");
            folder.mkdirs();
            File file = new File(folder, type.name() + ".json");
            JsonPreferences wrapper = new JsonPreferences();
            wrapper.theJson = DataUtils.readStringFromFile(file);
            ret = new Preferences(wrapper, new Saviour() {
                @Override
                public void save (Preferences p) {
                    try {
                        DataUtils.writeStringToFile(file, p.toJson().theJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            _cacheForComputer.put(type, ret);
        }
        return ret;
    }

    public static Preferences getInstanceForUser(MedicalConstants.PreferencesType type,
                                                 ServerSession session) throws Exception {
        Preferences ret = _cacheForUser.get(type);
        if (ret == null) {
            JsonPreferences json = session.findOrCreatePreferencesForUser(type);
            ret = new Preferences(json, session);
            _cacheForUser.put(type, ret);
        }
        return ret;
    }

    public static Preferences getInstanceForInstitution(MedicalConstants.PreferencesType type,
                                                        ServerSession session) throws Exception {
        Preferences ret = _cacheForGlobalInstitution.get(type);
        if (ret == null) {
            JsonPreferences json = session.findOrCreatePreferencesForInstitution(type);
            ret = new Preferences(json, session);
            _cacheForGlobalInstitution.put(type, ret);
        }
        return ret;
    }

    /**
     * ConcurrentHashMap.put returns the previous value, so putting a value equal to the stored one
     * saves nothing. A null value throws, because the map rejects nulls.
     */
    public void put(String key, String value) {
        if (!Objects.equals(value, _map.put(key, value))) {
            saveSoon();
        }
    }

    public String get(String key) {
        return _map.get(key);
    }

    /**
     * Prints the stored value and then sets it, so a second run prints "somekey=someval".
     */
    public static void main (String[] args) {
        Preferences gen = getInstanceForComputer(MedicalConstants.PreferencesType.General);
        System.out.println("somekey="+gen.get("somekey"));
        gen.put("somekey", "someval");
    }


    /**
     * Saves on the cached pool 200 ms after the latest change to this instance. Exceptions are
     * printed, not rethrown.
     */
    private void saveSoon() {
        DataUtils.callmeOnce(_id, 200l, false, new Runnable() {
            @Override
            public void run() {
                try {
                    _saviour.save(Preferences.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears only the server-backed caches; computer-level instances stay cached.
     */
    public static void clear() {
        _cacheForEmployment.clear();
        _cacheForUser.clear();
        _cacheForGlobalInstitution.clear();
    }
}
