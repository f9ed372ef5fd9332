/*
 * Keeps fixed lookup tables from integer ids to semicolon-separated text records for traffic signs
 * and map places, and resolves an id to the second field of its record. Traffic signs use ids 1 to
 * 52 and carry a third field. Every other table holds one two-field entry, and the thousands digit
 * of its id sets the group, such as 2001 for fuel and 7001 to 7005 for shops through hospitals.
 * getIconId checks the tables in declaration order and returns the field from the last table that
 * holds the id.
 */
package unnamed;

import java.util.HashMap;

/**
 * Serves only as the enclosing class of SignTable and declares no members of its own.
 */
public class SignRegistry {

    /**
     * Entries are "name;iconResId[;alternativeIconResId]".
     */
    public static class SignTable {
        /**
         * Keys 1 to 52 run without gaps, and each value holds a name, the field getIconId returns
         * and an alternative field. The maps are public, static and not final, so any code can
         * alter or replace them, and getIconId reads whatever they hold at the time of the call.
         */
        public static HashMap<Integer, String> trafficSigns = new HashMap<Integer, String>() {{
            put(Integer.valueOf(1), "Đường cấm;2130837997;2130837998");
            put(Integer.valueOf(2), "Cấm đi ngược chiều;2130837921;2130837922");
            put(Integer.valueOf(3), "Cấm đi thẳng;2130837925;2130837926");
            put(Integer.valueOf(4), "Cấm rẽ phải;2130837963;2130837964");
            put(Integer.valueOf(5), "Cấm rẽ trái;2130837965;2130837966");
            put(Integer.valueOf(6), "Cấm rẽ trái và rẽ phải;2130837967;2130837968");
            put(Integer.valueOf(7), "Cấm đi thẳng và rẽ trái;2130837929;2130837930");
            put(Integer.valueOf(8), "Cấm đi thẳng và rẽ phải;2130837927;2130837928");
            put(Integer.valueOf(9), "Cấm ô tô;2130837923;2130837924");
            put(Integer.valueOf(10), "Cấm ô tô rẽ phải;2130837949;2130837950");
            put(Integer.valueOf(11), "Cấm ô tô rẽ trái;2130837951;2130837952");
            put(Integer.valueOf(12), "Cấm mô tô;2130837943;2130837944");
            put(Integer.valueOf(13), "Cấm ô tô và mô tô;2130837959;2130837960");
            put(Integer.valueOf(14), "Cấm ô tô tải;2130837953;2130837954");
            put(Integer.valueOf(15), "Cấm ô tô tải theo trọng lượng;2130837955;2130837956");
            put(Integer.valueOf(16), "Cấm xe chở hàng nguy hiểm;2130837979;2130837980");
            put(Integer.valueOf(17), "Cấm ô tô khách và ô tô tải;2130837945;2130837946");
            put(Integer.valueOf(18), "Cấm ô tô, máy kéo hoặc sơ mi rơ moóc;2130837969;2130837970");
            put(Integer.valueOf(19), "Cấm máy kéo;2130837941;2130837942");
            put(Integer.valueOf(20), "Cấm đi xe đạp;2130837931;2130837932");
            put(Integer.valueOf(21), "Cấm xe đạp thồ;2130837983;2130837984");
            put(Integer.valueOf(22), "Cấm xe gắn máy;2130837987;2130837988");
            put(Integer.valueOf(23), "Cấm xe ba bánh loại có động cơ;2130837975;2130837976");
            put(Integer.valueOf(24), "Cấm xe ba bánh loại không động cơ;2130837977;2130837978");
            put(Integer.valueOf(25), "Cấm xe lôi máy;2130837989;2130837990");
            // split(";") does not trim, so the name field of this entry keeps its trailing space;
            // getIconId reads only index 1, so lookups are not affected.
            put(Integer.valueOf(26), "Cấm người đi bộ ;2130837919;2130837920");
            put(Integer.valueOf(27), "Cấm xe người kéo, đẩy;2130837985;2130837986");
            put(Integer.valueOf(28), "Cấm xe súc vật kéo;2130837991;2130837992");
            put(Integer.valueOf(29), "Hạn chế trọng lượng xe;2130838007;2130838008");
            put(Integer.valueOf(30), "Hạn chế trọng lượng trên trục xe;2130838009;2130838010");
            put(Integer.valueOf(31), "Hạn chế chiều cao;2130837999;2130838000");
            put(Integer.valueOf(32), "Hạn chế chiều ngang;2130838005;2130838006");
            put(Integer.valueOf(33), "Hạn chế chiều dài ôtô;2130838001;2130838002");
            put(Integer.valueOf(34), "Hạn chế chiều dài ôtô, sơ mi rơ moóc;2130838003;2130838004");
            put(Integer.valueOf(35), "Cự ly tối thiểu giữa hai xe;2130837993;2130837994");
            put(Integer.valueOf(36), "Dừng lại;2130837995;2130837996");
            put(Integer.valueOf(37), "Cấm quay xe;2130837961;2130837962");
            put(Integer.valueOf(38), "Cấm ô tô quay đầu xe;2130837947;2130837948");
            put(Integer.valueOf(39), "Cấm vượt;2130837973;2130837974");
            put(Integer.valueOf(40), "Cấm ôtô  tải vượt;2130837957;2130837958");
            put(Integer.valueOf(41), "Tốc độ tối đa cho phép;2130838021;2130838022");
            put(Integer.valueOf(42), "Cấm sử dụng còi;2130837971;2130837972");
            put(Integer.valueOf(43), "Kiểm tra;2130838017;2130838018");
            put(Integer.valueOf(44), "Cấm dừng xe và đỗ xe;2130837939;2130837940");
            put(Integer.valueOf(45), "Cấm đỗ xe;2130837933;2130837934");
            put(Integer.valueOf(46), "Cấm đỗ xe ngày lẻ;2130837937;2130837938");
            put(Integer.valueOf(47), "Cấm đỗ xe ngày chẵn;2130837935;2130837936");
            put(Integer.valueOf(48), "Nhường đường;2130838019;2130838020");
            put(Integer.valueOf(49), "Hết cấm vượt;2130838011;2130838012");
            put(Integer.valueOf(50), "Hết hạn chế tốc độ tối đa;2130838013;2130838014");
            put(Integer.valueOf(51), "Hết tất cả các lệnh cấm;2130838015;2130838016");
            // No table holds ids 53 to 2000, so getIconId(53) returns an empty string.
            put(Integer.valueOf(52), "Cấm xe công nông;2130837981;2130837982");
        }};
        /**
         * The entries from here on have two fields, so index 1 is their last field and index 2
         * would be out of range for them.
         */
        public static HashMap<Integer, String> fuelStations = new HashMap<Integer, String>() {{
            put(Integer.valueOf(2001), "Trạm xăng;2130838026");
        }};
        public static HashMap<Integer, String> busStops = new HashMap<Integer, String>() {{
            put(Integer.valueOf(3001), "Trạm dừng chân;2130838044");
        }};
        /**
         * Id 4001 here and id 6001 in hotels carry the same second field, so getIconId gives both
         * the same value.
         */
        public static HashMap<Integer, String> lodgings = new HashMap<Integer, String>() {{
            put(Integer.valueOf(4001), "Khách sạn, nhà nghỉ;2130838029");
        }};
        public static HashMap<Integer, String> rescueStations = new HashMap<Integer, String>() {{
            put(Integer.valueOf(5001), "Trạm cứu hộ;2130838027");
        }};
        public static HashMap<Integer, String> hotels = new HashMap<Integer, String>() {{
            put(Integer.valueOf(6001), "Khach san;2130838029");
        }};
        /**
         * The 6xxx ids are spread over separate one-entry maps, so adding 6005 needs either a new
         * map with a new check in getIconId or an entry in one of these maps.
         */
        public static HashMap<Integer, String> cafes = new HashMap<Integer, String>() {{
            put(Integer.valueOf(6002), "Cafe;2130838023");
        }};
        public static HashMap<Integer, String> restaurants = new HashMap<Integer, String>() {{
            put(Integer.valueOf(6003), "Nha Hang;2130838040");
        }};
        public static HashMap<Integer, String> airports = new HashMap<Integer, String>() {{
            put(Integer.valueOf(6004), "San Bay;2130837917");
        }};
        /**
         * Ids 7001 to 7005 follow the same pattern of one map per id as the 6xxx group.
         */
        public static HashMap<Integer, String> shops = new HashMap<Integer, String>() {{
            put(Integer.valueOf(7001), "Cua hang;2130838045");
        }};
        public static HashMap<Integer, String> supermarkets = new HashMap<Integer, String>() {{
            put(Integer.valueOf(7002), "Sieu thi;2130838043");
        }};
        public static HashMap<Integer, String> pharmacies = new HashMap<Integer, String>() {{
            put(Integer.valueOf(7003), "Nha thuoc;2130838038");
        }};
        public static HashMap<Integer, String> schools = new HashMap<Integer, String>() {{
            put(Integer.valueOf(7004), "Truong hoc;2130838041");
        }};
        public static HashMap<Integer, String> hospitals = new HashMap<Integer, String>() {{
            put(Integer.valueOf(7005), "Benh vien;2130838028");
        }};
        public static HashMap<Integer, String> atmMachines = new HashMap<Integer, String>() {{
            put(Integer.valueOf(8001), "ATM;2130837918");
        }};
        /**
         * parkingLots is the last table checked, so an id also placed in an earlier table would
         * resolve to its entry here.
         */
        public static HashMap<Integer, String> parkingLots = new HashMap<Integer, String>() {{
            put(Integer.valueOf(9001), "parking;2130838039");
        }};


        /**
         * Resolves signId to field 1 of its record as text, or to an empty string when no table
         * holds it. For 2 the record splits into three parts and index 1, "2130837921", is
         * returned; for 2001 the result is "2130838026". Callers must parse the text themselves,
         * and an empty result holds no number.
         */
        public static String getIconId(int signId) {
            String iconId = "";
            // Each test is a plain if rather than else-if, so every table is checked and a later
            // hit overwrites iconId; no id here appears in two tables, so at most one test
            // matches.
            if(trafficSigns.containsKey(Integer.valueOf(signId))){
                // A name holding a semicolon would split into more parts and shift index 1; none
                // of the names here contain one.
                iconId = trafficSigns.get(Integer.valueOf(signId)).split(";")[1];
            }
            if(fuelStations.containsKey(Integer.valueOf(signId))){
                iconId = fuelStations.get(Integer.valueOf(signId)).split(";")[1];
            }
            if(busStops.containsKey(Integer.valueOf(signId))){
                iconId = busStops.get(Integer.valueOf(signId)).split(";")[1];
            }

            if(lodgings.containsKey(Integer.valueOf(signId))){
                iconId = lodgings.get(Integer.valueOf(signId)).split(";")[1];
            }
            if(rescueStations.containsKey(Integer.valueOf(signId))){
                iconId = rescueStations.get(Integer.valueOf(signId)).split(";")[1];
            }
            if(hotels.containsKey(Integer.valueOf(signId))){
                iconId = hotels.get(Integer.valueOf(signId)).split(";")[1];
            }
            if(cafes.containsKey(Integer.valueOf(signId))){
                iconId = cafes.get(Integer.valueOf(signId)).split(";")[1];
            }
            if(restaurants.containsKey(Integer.valueOf(signId))){
                iconId = restaurants.get(Integer.valueOf(signId)).split(";")[1];
            }
            if(airports.containsKey(Integer.valueOf(signId))){
                iconId = airports.get(Integer.valueOf(signId)).split(";")[1];
            }

            if(shops.containsKey(Integer.valueOf(signId))){
                iconId = shops.get(Integer.valueOf(signId)).split(";")[1];
            }
            if(supermarkets.containsKey(Integer.valueOf(signId))){
                iconId = supermarkets.get(Integer.valueOf(signId)).split(";")[1];
            }
            if(pharmacies.containsKey(Integer.valueOf(signId))){
                iconId = pharmacies.get(Integer.valueOf(signId)).split(";")[1];
            }
            if(schools.containsKey(Integer.valueOf(signId))){
                iconId = schools.get(Integer.valueOf(signId)).split(";")[1];
            }
            if(hospitals.containsKey(Integer.valueOf(signId))){
                iconId = hospitals.get(Integer.valueOf(signId)).split(";")[1];
            }

            if(atmMachines.containsKey(Integer.valueOf(signId))){
                iconId = atmMachines.get(Integer.valueOf(signId)).split(";")[1];
            }
            if(parkingLots.containsKey(Integer.valueOf(signId))){
                iconId = parkingLots.get(Integer.valueOf(signId)).split(";")[1];
            }
            // Each call boxes signId and runs a containsKey, plus a get on a hit, for every table
            // with no caching, so the cost grows with the number of tables.
            return iconId;

        }

    }




}
