/*
 * Decodes raw integer replies from OBD-II mode 01 requests into readable text, turns trouble-code
 * replies into five-character codes, and passes objects to JsonParser for JSON output.
 * decodePidValue reads items 2 to 10 of the reply as the bytes A to I. It maps the requested PID
 * string to an index and runs that PID's formula or bit-label builder, falling back to the raw
 * list text. decodeDtcs walks the reply in byte pairs and builds each code through toPaddedBinary
 * and binaryNibbleToHex. The class has no fields, so calls share no state and need no set-up
 * order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method is static and works only on its arguments, so the class is used without creating an
 * instance.
 */
public class JsonSerializer {

	/**
	 * Callers read the result by position: charAt(k) holds bit 7-k, so charAt(7) is the lowest bit
	 * and charAt(0) the highest. That mapping holds only for inputs 0 to 255. A larger value gives
	 * more than eight characters and shifts every index, and a negative int gives
	 * Integer.toBinaryString's 32-character two's-complement form.
	 */
	private static String toPaddedBinary(int code7) {
		String binary = Integer.toBinaryString(code7);
		int n = binary.length();
		// n is fixed before the loop, so the loop adds exactly 8 - n zeros. For example, 5 gives
		// "101" (n = 3), three zeros are added, and the result is "00000101".
		if (n < 8) {
			for (int i = 0; i < (8 - n); i++) {
				binary = "0" + binary;
			}
		}
		return binary;
	}
	
	/**
	 * Builds a new JsonParser on each call and returns what its toJson gives for o, so nothing
	 * carries over from one call to the next.
	 */
	public static String format(Object o) {
		JsonParser m = new JsonParser();
		return m.toJson(o);
	}

	/**
	 * Maps one four-character binary string to its single uppercase hex digit, for example "1010"
	 * to "A" and "0011" to "3". decodeDtcs calls it on the nibbles it cuts from toPaddedBinary
	 * output.
	 */
	public static String binaryNibbleToHex(String code4) {
		if (code4.equals("0000")) {
			code4 = "0";
		} else if (code4.equals("0001")) {
			code4 = "1";
		} else if (code4.equals("0010")) {
			code4 = "2";
		} else if (code4.equals("0011")) {
			code4 = "3";
		} else if (code4.equals("0100")) {
			code4 = "4";
		} else if (code4.equals("0101")) {
			code4 = "5";
		} else if (code4.equals("0110")) {
			code4 = "6";
		} else if (code4.equals("0111")) {
			code4 = "7";
		} else if (code4.equals("1000")) {
			code4 = "8";
		} else if (code4.equals("1001")) {
			code4 = "9";
		} else if (code4.equals("1010")) {
			code4 = "A";
		} else if (code4.equals("1011")) {
			code4 = "B";
		} else if (code4.equals("1100")) {
			code4 = "C";
		} else if (code4.equals("1101")) {
			code4 = "D";
		} else if (code4.equals("1110")) {
			code4 = "E";
		} else if (code4.equals("1111")) {
			code4 = "F";
		}
		// Any input outside the sixteen patterns matches no branch and comes back unchanged, so
		// "101" or "" is returned as given and no exception is thrown.
		return code4;
	}

	/**
	 * Turns one mode 01 reply into text. buffer is the reply as a list of integers, with the data
	 * bytes starting at index 2. requestPid is the PID as a two-character uppercase hex string.
	 * Most results are plain decimal numbers or labelled lines joined with ";\r\n". "NO DATA"
	 * means a needed byte is missing or the calculation threw an exception. Case 0 instead returns
	 * "" when its bytes are missing. Unhandled PIDs return the whole list through listToString.
	 */
	public static String decodePidValue(ArrayList<Integer> buffer, String requestPid) {
		// A null reply gives "BUFFER NULL", which lets callers tell it apart from a short reply; a
		// short reply gives "NO DATA".
		if (buffer == null) {
			return "BUFFER NULL";
		} else {
			Integer A = null, B = null, C = null, D = null, E = null, F = null, G = null, H = null, I = null;

			if (buffer.size() > 2) {
				A = buffer.get(2);
			}
			if (buffer.size() > 3) {
				B = buffer.get(3);
			}
			if (buffer.size() > 4) {
				C = buffer.get(4);
			}
			if (buffer.size() > 5) {
				D = buffer.get(5);
			}
			if (buffer.size() > 6) {
				E = buffer.get(6);
			}
			if (buffer.size() > 7) {
				F = buffer.get(7);
			}
			if (buffer.size() > 8) {
				G = buffer.get(8);
			}
			if (buffer.size() > 9) {
				H = buffer.get(9);
			}
			if (buffer.size() > 10) {
				I = buffer.get(10);
			}

			// p is the requested mode 01 PID minus one
			int p = -1;
			// The match is exact and case-sensitive. Only "01" to "CF" written in uppercase hex
			// set p, so "0a", "00", "D0" or a three-character string leave p at -1 and the method
			// falls through to the raw-list return at the end.
			switch (requestPid) {
			case "01":
				p = 0;
				break;
			case "02":
				p = 1;
				break;
			case "03":
				p = 2;
				break;
			case "04":
				p = 3;
				break;
			case "05":
				p = 4;
				break;
			case "06":
				p = 5;
				break;
			case "07":
				p = 6;
				break;
			case "08":
				p = 7;
				break;
			case "09":
				p = 8;
				break;
			case "0A":
				p = 9;
				break;
			case "0B":
				p = 10;
				break;
			case "0C":
				p = 11;
				break;
			case "0D":
				p = 12;
				break;
			case "0E":
				p = 13;
				break;
			case "0F":
				p = 14;
				break;
			case "10":
				p = 15;
				break;

			case "11":
				p = 16;
				break;
			case "12":
				p = 17;
				break;
			case "13":
				p = 18;
				break;
			case "14":
				p = 19;
				break;
			case "15":
				p = 20;
				break;
			case "16":
				p = 21;
				break;
			case "17":
				p = 22;
				break;
			case "18":
				p = 23;
				break;
			case "19":
				p = 24;
				break;
			case "1A":
				p = 25;
				break;
			case "1B":
				p = 26;
				break;
			case "1C":
				p = 27;
				break;
			case "1D":
				p = 28;
				break;
			case "1E":
				p = 29;
				break;
			case "1F":
				p = 30;
				break;
			case "20":
				p = 31;
				break;
			case "21":
				p = 32;
				break;
			case "22":
				p = 33;
				break;
			case "23":
				p = 34;
				break;
			case "24":
				p = 35;
				break;
			case "25":
				p = 36;
				break;
			case "26":
				p = 37;
				break;
			case "27":
				p = 38;
				break;
			case "28":
				p = 39;
				break;
			case "29":
				p = 40;
				break;
			case "2A":
				p = 41;
				break;
			case "2B":
				p = 42;
				break;
			case "2C":
				p = 43;
				break;
			case "2D":
				p = 44;
				break;
			case "2E":
				p = 45;
				break;
			case "2F":
				p = 46;
				break;
			case "30":
				p = 47;
				break;
			case "31":
				p = 48;
				break;
			case "32":
				p = 49;
				break;
			case "33":
				p = 50;
				break;
			case "34":
				p = 51;
				break;
			case "35":
				p = 52;
				break;
			case "36":
				p = 53;
				break;
			case "37":
				p = 54;
				break;
			case "38":
				p = 55;
				break;
			case "39":
				p = 56;
				break;
			case "3A":
				p = 57;
				break;
			case "3B":
				p = 58;
				break;
			case "3C":
				p = 59;
				break;
			case "3D":
				p = 60;
				break;
			case "3E":
				p = 61;
				break;
			case "3F":
				p = 62;
				break;
			case "40":
				p = 63;
				break;
			case "41":
				p = 64;
				break;
			case "42":
				p = 65;
				break;
			case "43":
				p = 66;
				break;
			case "44":
				p = 67;
				break;
			case "45":
				p = 68;
				break;
			case "46":
				p = 69;
				break;
			case "47":
				p = 70;
				break;
			case "48":
				p = 71;
				break;
			case "49":
				p = 72;
				break;
			case "4A":
				p = 73;
				break;
			case "4B":
				p = 74;
				break;
			case "4C":
				p = 75;
				break;
			case "4D":
				p = 76;
				break;
			case "4E":
				p = 77;
				break;
			case "4F":
				p = 78;
				break;
			case "50":
				p = 79;
				break;
			case "51":
				p = 80;
				break;
			case "52":
				p = 81;
				break;
			case "53":
				p = 82;
				break;
			case "54":
				p = 83;
				break;
			case "55":
				p = 84;
				break;
			case "56":
				p = 85;
				break;
			case "57":
				p = 86;
				break;
			case "58":
				p = 87;
				break;
			case "59":
				p = 88;
				break;
			case "5A":
				p = 89;
				break;
			case "5B":
				p = 90;
				break;
			case "5C":
				p = 91;
				break;
			case "5D":
				p = 92;
				break;
			case "5E":
				p = 93;
				break;
			case "5F":
				p = 94;
				break;
			case "60":
				p = 95;
				break;
			case "61":
				p = 96;
				break;
			case "62":
				p = 97;
				break;
			case "63":
				p = 98;
				break;
			case "64":
				p = 99;
				break;
			case "65":
				p = 100;
				break;
			case "66":
				p = 101;
				break;
			case "67":
				p = 102;
				break;
			case "68":
				p = 103;
				break;
			case "69":
				p = 104;
				break;
			case "6A":
				p = 105;
				break;
			case "6B":
				p = 106;
				break;
			case "6C":
				p = 107;
				break;
			case "6D":
				p = 108;
				break;
			case "6E":
				p = 109;
				break;
			case "6F":
				p = 110;
				break;
			case "70":
				p = 111;
				break;
			case "71":
				p = 112;
				break;
			case "72":
				p = 113;
				break;
			case "73":
				p = 114;
				break;
			case "74":
				p = 115;
				break;
			case "75":
				p = 116;
				break;
			case "76":
				p = 117;
				break;
			case "77":
				p = 118;
				break;
			case "78":
				p = 119;
				break;
			case "79":
				p = 120;
				break;
			case "7A":
				p = 121;
				break;
			case "7B":
				p = 122;
				break;
			case "7C":
				p = 123;
				break;
			case "7D":
				p = 124;
				break;
			case "7E":
				p = 125;
				break;
			case "7F":
				p = 126;
				break;
			case "80":
				p = 127;
				break;
			case "81":
				p = 128;
				break;
			case "82":
				p = 129;
				break;
			case "83":
				p = 130;
				break;
			case "84":
				p = 131;
				break;
			case "85":
				p = 132;
				break;
			case "86":
				p = 133;
				break;
			case "87":
				p = 134;
				break;
			case "88":
				p = 135;
				break;
			case "89":
				p = 136;
				break;
			case "8A":
				p = 137;
				break;
			case "8B":
				p = 138;
				break;
			case "8C":
				p = 139;
				break;
			case "8D":
				p = 140;
				break;
			case "8E":
				p = 141;
				break;
			case "8F":
				p = 142;
				break;
			case "90":
				p = 143;
				break;
			case "91":
				p = 144;
				break;
			case "92":
				p = 145;
				break;
			case "93":
				p = 146;
				break;
			case "94":
				p = 147;
				break;
			case "95":
				p = 148;
				break;
			case "96":
				p = 149;
				break;
			case "97":
				p = 150;
				break;
			case "98":
				p = 151;
				break;
			case "99":
				p = 152;
				break;
			case "9A":
				p = 153;
				break;
			case "9B":
				p = 154;
				break;
			case "9C":
				p = 155;
				break;
			case "9D":
				p = 156;
				break;
			case "9E":
				p = 157;
				break;
			case "9F":
				p = 158;
				break;
			case "A0":
				p = 159;
				break;
			case "A1":
				p = 160;
				break;
			case "A2":
				p = 161;
				break;
			case "A3":
				p = 162;
				break;
			case "A4":
				p = 163;
				break;
			case "A5":
				p = 164;
				break;
			case "A6":
				p = 165;
				break;
			case "A7":
				p = 166;
				break;
			case "A8":
				p = 167;
				break;
			case "A9":
				p = 168;
				break;
			case "AA":
				p = 169;
				break;
			case "AB":
				p = 170;
				break;
			case "AC":
				p = 171;
				break;
			case "AD":
				p = 172;
				break;
			case "AE":
				p = 173;
				break;
			case "AF":
				p = 174;
				break;
			case "B0":
				p = 175;
				break;
			case "B1":
				p = 176;
				break;
			case "B2":
				p = 177;
				break;
			case "B3":
				p = 178;
				break;
			case "B4":
				p = 179;
				break;
			case "B5":
				p = 180;
				break;
			case "B6":
				p = 181;
				break;
			case "B7":
				p = 182;
				break;
			case "B8":
				p = 183;
				break;
			case "B9":
				p = 184;
				break;
			case "BA":
				p = 185;
				break;
			case "BB":
				p = 186;
				break;
			case "BC":
				p = 187;
				break;
			case "BD":
				p = 188;
				break;
			case "BE":
				p = 189;
				break;
			case "BF":
				p = 190;
				break;
			case "C0":
				p = 191;
				break;
			case "C1":
				p = 192;
				break;
			case "C2":
				p = 193;
				break;
			case "C3":
				p = 194;
				break;
			case "C4":
				p = 195;
				break;
			case "C5":
				p = 196;
				break;
			case "C6":
				p = 197;
				break;
			case "C7":
				p = 198;
				break;
			case "C8":
				p = 199;
				break;
			case "C9":
				p = 200;
				break;
			case "CA":
				p = 201;
				break;
			case "CB":
				p = 202;
				break;
			case "CC":
				p = 203;
				break;
			case "CD":
				p = 204;
				break;
			case "CE":
				p = 205;
				break;
			case "CF":
				p = 206;
				break;
			}

			// Every case here returns. The p values 63, 79, 105, 118 and 164 (requests "40", "50",
			// "6A", "77" and "A5") have no case and, like -1, leave the switch to reach the final
			// raw-list return.
			switch (p) {
			// 				01 01	 Monitor status since DTCs cleared
			case 0:
				// The whole decode runs inside the try, so an unboxing or indexing failure returns
				// "NO DATA". If any of A to D is missing, the method returns "" instead.
				try {
					if (A != null && B != null && C != null && D != null) {
						int a = (int) A;
						int b = (int) B;
						int c = (int) C;
						int d = (int) D;

						String str = "";

						// Bit 7 (0x80) of A is the MIL flag and the low seven bits are the code
						// count. For example, A = 0x83 gives "MIL is ON" and 3 codes, and A = 0x05
						// gives "MIL is OFF" and 5 codes.
						boolean mil = (a & 0x80) == (0x80);
						if (mil) {
							str = str + "MIL is ON;\r\n";
						} else {
							str = str + "MIL is OFF;\r\n";
						}

						int cc = (a & 0x7f);
						str = str + cc + " codes;\r\n";

						// Because charAt(k) is bit 7-k, the available flags of the three common
						// monitors come from bits 0 to 2 of B (charAt 7, 6, 5). Their incomplete
						// flags come from bits 4 to 6 (charAt 3, 2, 1).
						String b_bin = toPaddedBinary(b);
						String c_bin = toPaddedBinary(c);
						String d_bin = toPaddedBinary(d);

						str = str + "Misfire - Test available :" + b_bin.charAt(7) + ";\r\n";
						str = str + "Misfire - Test incomplete :" + b_bin.charAt(3) + ";\r\n";
						str = str + "Fuel System - Test available :" + b_bin.charAt(6) + ";\r\n";
						str = str + "Fuel System - Test incomplete :" + b_bin.charAt(2) + ";\r\n";
						str = str + "Components - Test available :" + b_bin.charAt(5) + ";\r\n";
						str = str + "Components - Test incomplete :" + b_bin.charAt(1) + ";\r\n";

						// Bit 3 of B (charAt(4)) picks one of two label sets for C and D, and
						// exactly one of the two blocks runs. For the set chosen by '1', the code
						// prints no line for bit 5 or bit 3 (charAt 5 and 3). For example, B =
						// 0x07 ("00000111") has bit 3 at 0, so the first set runs and the common
						// monitors show available 1 and incomplete 0.
						if (b_bin.charAt(4) == '0') {
							str = str + "Catalyst - Test available :" + c_bin.charAt(7) + ";\r\n";
							str = str + "Catalyst - Test incomplete :" + d_bin.charAt(7) + ";\r\n";

							str = str + "Heated Catalyst - Test available :" + c_bin.charAt(6) + ";\r\n";
							str = str + "Heated Catalyst - Test incomplete :" + d_bin.charAt(6) + ";\r\n";

							str = str + "Evaporative System - Test available :" + c_bin.charAt(5) + ";\r\n";
							str = str + "Evaporative System - Test incomplete :" + d_bin.charAt(5) + ";\r\n";

							str = str + "Secondary Air System - Test available :" + c_bin.charAt(4) + ";\r\n";
							str = str + "Secondary Air System - Test incomplete :" + d_bin.charAt(4) + ";\r\n";

							str = str + "A/C Refrigerant - Test available :" + c_bin.charAt(3) + ";\r\n";
							str = str + "A/C Refrigerant - Test incomplete :" + d_bin.charAt(3) + ";\r\n";

							str = str + "Oxygen Sensor - Test available :" + c_bin.charAt(2) + ";\r\n";
							str = str + "Oxygen Sensor - Test incomplete :" + d_bin.charAt(2) + ";\r\n";

							str = str + "Oxygen Sensor Heater - Test available :" + c_bin.charAt(1) + ";\r\n";
							str = str + "Oxygen Sensor Heater - Test incomplete :" + d_bin.charAt(1) + ";\r\n";

							str = str + "EGR System - Test available :" + c_bin.charAt(0) + ";\r\n";
							str = str + "EGR System - Test incomplete :" + d_bin.charAt(0) + ";\r\n";
						}

						if (b_bin.charAt(4) == '1') {
							str = str + "NMHC Catalyst - Test available :" + c_bin.charAt(7) + ";\r\n";
							str = str + "NMHC Catalyst - Test incomplete :" + d_bin.charAt(7) + ";\r\n";

							str = str + "NOx/SCR Monitor - Test available :" + c_bin.charAt(6) + ";\r\n";
							str = str + "NOx/SCR Monitor - Test incomplete :" + d_bin.charAt(6) + ";\r\n";

							str = str + "Boost Pressure - Test available :" + c_bin.charAt(4) + ";\r\n";
							str = str + "Boost Pressure - Test incomplete :" + d_bin.charAt(4) + ";\r\n";

							str = str + "Exhaust Gas Sensor - Test available :" + c_bin.charAt(2) + ";\r\n";
							str = str + "Exhaust Gas Sensor - Test incomplete :" + d_bin.charAt(2) + ";\r\n";

							str = str + "PM filter monitoring - Test available :" + c_bin.charAt(1) + ";\r\n";
							str = str + "PM filter monitoring - Test incomplete :" + d_bin.charAt(1) + ";\r\n";

							str = str + "EGR and/or VVT System - Test available :" + c_bin.charAt(0) + ";\r\n";
							str = str + "EGR and/or VVT System - Test incomplete :" + d_bin.charAt(0) + ";\r\n";
						}

						return str;
					} else {
						return "";
					}

				} catch (Exception e) {
					// Any exception thrown while the text is built lands here, so this case can
					// end as text, "" or "NO DATA".
					return "NO DATA";
				}

			// 				01 02	 Freeze DTC
			case 1:
				// Returns the decimal list form of the whole reply, header items included, because
				// this PID is not decoded further.
				return listToString(buffer);

			// 				01 03	 Fuel system status
			case 2:
				if (A == null) {
					return "NO DATA";
				} else {
					String fuelStatus;
					// Only the single-bit values 0x01, 0x02, 0x04, 0x08 and 0x10 get a
					// description. Any other value, for example 0x03 or 0x00, gives "invalid
					// response : " followed by the decimal value.
					switch ((int) A) {
					case 0x01:
						fuelStatus = "" + "fuel system #1 : Open loop due to insufficient engine temperature";
						break;
					case 0x02:
						fuelStatus = "" + "fuel system #1 : Closed loop, using oxygen sensor feedback to determine fuel mix";
						break;
					case 0x04:
						fuelStatus = ""
								+ "fuel system #1 : Open loop due to engine load OR fuel cut due to deceleration";
						break;
					case 0x08:
						fuelStatus = "" + "fuel system #1 : Open loop due to system failure";
						break;
					case 0x10:
						fuelStatus = ""
								+ "fuel system #1 : Closed loop, using at least one oxygen sensor but there is a fault in the feedback system";
						break;
					default:
						fuelStatus = "" + "fuel system #1 : invalid response : " + A;
						break;
					}
					// A reply longer than three items means B was filled in, so unboxing B here
					// cannot meet the null guard's case. A second line for fuel system #2 is added
					// after "\r\n". Without B, only the first system's line is returned.
					if (buffer.size()>3) {
						fuelStatus+="\r\n";
						switch((int)B) {
						case 0x01:
							return fuelStatus + "fuel system #2 : Open loop due to insufficient engine temperature";
						case 0x02:
							return fuelStatus + "fuel system #2 : Closed loop, using oxygen sensor feedback to determine fuel mix";
						case 0x04:
							return fuelStatus + "fuel system #2 : Open loop due to engine load OR fuel cut due to deceleration";
						case 0x08:
							return fuelStatus + "fuel system #2 : Open loop due to system failure";
						case 0x10:
							return fuelStatus + "fuel system #2 : Closed loop, using at least one oxygen sensor but there is a fault in the feedback system";
						default:
							return fuelStatus + "fuel system #2 : invalid response : " + B;
						}
					}else {
						return fuelStatus;
					}
				}

			// 				01 04	 A	(A*100)/255 Calculated load value
			case 3:
				if (A == null) {
					return "NO DATA";
				} else {
					// Integer percentage with truncation. For example, A = 128 gives 12800 / 255 =
					// 50, and A = 255 gives exactly 100.
					return "" + ((int) A * 100) / 255;
				}

			// 				01 05	 A-40	Engine coolant temperature
			// 				01 06	 (A-128) * 100 / 128	Short term fuel % trim—Bank 1
			// 				01 07	 (A-128) * 100 / 128	Long term fuel % trim—Bank 1
			// 				01 08	 (A-128) * 100 / 128	Short term fuel % trim—Bank 2
			// 				01 09	 (A-128) * 100 / 128	Long term fuel % trim—Bank 2
			// 				01 0A	 A*3	Fuel pressure
			// 				01 0B	 A	Intake manifold absolute pressure
			// 				01 0C	 ((A*256)+B)/4	Engine RPM
			// 				01 0D	 A	Vehicle speed
			// 				01 0E	 A/2 - 64	Timing advance
			// 				01 0F	 A-40	Intake air temperature

			case 4:
				if (A == null) {
					return "NO DATA";
				} else {
					// Offset of 40: A = 0 gives -40 and A = 130 gives 90. Cases 14, 69 and 91 use
					// the same formula.
					return "" + ((int) A - 40);
				}
			case 5:
				if (A == null) {
					return "NO DATA";
				} else {
					// The division comes before the subtraction and both are integer operations. A
					// = 128 gives 100 - 100 = 0, A = 0 gives -100, and A = 255 gives 25500 / 128 =
					// 199, so 99. Cases 6 to 8, 44 and 84 to 87 use this same trim formula.
					return "" + (((int) A * 100 / 128) - 100);
				}
			case 6:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 100 / 128) - 100);
				}
			case 7:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 100 / 128) - 100);
				}
			case 8:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 100 / 128) - 100);
				}
			case 9:
				if (A == null) {
					return "NO DATA";
				} else {
					// Scales by three with no rounding involved. A = 100 gives 300.
					return "" + ((int) A * 3);
				}
			case 10:
				if (A == null) {
					return "NO DATA";
				} else {
					// Returned as the unscaled byte, written in decimal by Integer's string
					// conversion.
					return "" + A;
				}
			case 11:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					try {
						// A is the high byte and B the low byte. For example, A = 26 and B = 248
						// give 26 * 256 + 248 = 6904, and 6904 / 4 = 1726 after truncation.
						return "" + ((int) (A) * 256 + (int) B) / 4;
					} catch (Exception e) {
						return "NO DATA";
					}
				}
			case 12:
				if (A == null) {
					return "NO DATA";
				} else {
					try {
						// Integer.toString gives the byte in decimal with no scaling, so 0x3C
						// becomes "60".
						String speedString = A.toString();
						return speedString;
					} catch (Exception e) {
						return "NO DATA";
					}
				}

			case 13:
				if (A == null) {
					return "NO DATA";
				} else {
					// Integer division halves A before the offset, so an odd A loses its .5. A =
					// 128 gives 0, A = 129 also gives 0, and A = 0 gives -64.
					return "" + (((int) A / 2) - 64);
				}

			case 14:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + ((int) A - 40);
				}

			// 				01 10	 (A*256 + B)/100	Mass air flow sensor (MAF) air flow rate
			case 15:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else {
						// Two-byte value divided by 100 with truncation. A = 1 and B = 244 give
						// 500 / 100 = 5, while any A of 0 gives 0 because the value stays at most
						// 255.
						int rpm = ((int) (A) * 256 + (int) B) / 100;
						return "" + rpm;
					}
				} catch (Exception e) {
					return "NO DATA";
				}

			// 				01 11	 A	Throttle position

			case 16:
				if (A == null) {
					return "NO DATA";
				} else {
					// Same truncating percentage as case 3. A = 64 gives 6400 / 255 = 25.
					return "" + ((int) A * 100 / 255);
				}

			// 				01 12	 A	Commanded secondary air status
			case 17:
				if (A == null) {
					return "NO DATA";
				} else {
					// Only single-bit values get a label. A combined or other value, for example
					// 0x03, is returned as its decimal number.
					switch ((int) A) {
					case 0x01:
						return "Upstream";
					case 0x02:
						return "Downstream of catalytic converter";
					case 0x04:
						return "From the outside atmosphere or off";
					case 0x08:
						return "Pump commanded on for diagnostics";
					default:
						return "" + A;
					}

				}

			// 				01 13	 O2S location:
			// [A0..A3] == Bank 1, Sensors 1-4
			// [A4..A7] == Bank 2, Sensors 1-4

			case 18:
				if (A == null) {
					return "NO DATA";
				} else {
					// Lower nibble is bank 1 and upper nibble bank 2, with sensor 1 at the lowest
					// bit of each. A = 0x03 ("00000011") marks bank 1 sensors 1 and 2 with 1 and
					// every other sensor with 0.
					int a = (int) A;
					String aStr = toPaddedBinary(a);
					String sensorConfiguration = "" + "Bank 1-Sensor 1 : " + aStr.charAt(7) + ", ";
					sensorConfiguration += "Bank 1-Sensor 2 : " + aStr.charAt(6) + ", ";
					sensorConfiguration += "Bank 1-Sensor 3 : " + aStr.charAt(5) + ", ";
					sensorConfiguration += "Bank 1-Sensor 4 : " + aStr.charAt(4) + "; ";
					sensorConfiguration += "Bank 2-Sensor 1 : " + aStr.charAt(3) + ", ";
					sensorConfiguration += "Bank 2-Sensor 2 : " + aStr.charAt(2) + ", ";
					sensorConfiguration += "Bank 2-Sensor 3 : " + aStr.charAt(1) + ", ";
					sensorConfiguration += "Bank 2-Sensor 4 : " + aStr.charAt(0);

					return sensorConfiguration;
				}

			// 				01 14 - 01 1B	 Banks 1-2, Sensors 1-4:
			// Oxygen sensor voltage, Short term fuel trim
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else {
						// Integer division makes the voltage 0 for A up to 199 and 1 for A from
						// 200 to 255. The trim follows the case 5 formula, so B = 0xFF gives 99.
						String resultStr = "" + "Voltage = " + (int) A / 200 + ";";
						resultStr += "Short term fuel trim = " + ((((int) B) * 100 / 128) - 100);
						return resultStr;
					}
				} catch (Exception e) {
					return "NO DATA";
				}

			// 				01 1C	 data code	OBD standards this vehicle conforms to
			case 27:
				try {
					if (A == null) {
						return "NO DATA";
					} else {
						// Unboxing and matching happen inside the try. Codes 0x01 to 0x21 each
						// have a fixed label, and several reserved codes share the "Reserved"
						// text.
						switch ((int) A) {
						case 0x01:
							return "OBD-II as defined by the CARB";
						case 0x02:
							return "OBD as defined by the EPA";
						case 0x03:
							return "OBD and OBD-II";
						case 0x04:
							return "OBD-I";
						case 0x05:
							return "Not OBD compliant";
						case 0x06:
							return "EOBD (Europe)";
						case 0x07:
							return "EOBD and OBD-II";
						case 0x08:
							return "EOBD and OBD";
						case 0x09:
							return "EOBD, OBD and OBD II";
						case 0x0A:
							return "JOBD (Japan)";
						case 0x0B:
							return "JOBD and OBD II";
						case 0x0C:
							return "JOBD and EOBD";
						case 0x0D:
							return "JOBD, EOBD, and OBD II";
						case 0x0E:
							return "Reserved";
						case 0x0F:
							return "Reserved";
						case 0x10:
							return "Reserved";
						case 0x11:
							return "Engine Manufacturer Diagnostics (EMD)";
						case 0x12:
							return "Engine Manufacturer Diagnostics Enhanced (EMD+)";
						case 0x13:
							return "Heavy Duty On-Board Diagnostics (Child/Partial) (HD OBD-C)";
						case 0x14:
							return "Heavy Duty On-Board Diagnostics (HD OBD)";
						case 0x15:
							return "World Wide Harmonized OBD (WWH OBD)";
						case 0x16:
							return "Reserved";
						case 0x17:
							return "Heavy Duty Euro OBD Stage I without NOx control (HD EOBD-I)";
						case 0x18:
							return "Heavy Duty Euro OBD Stage I with NOx control (HD EOBD-I N)";
						case 0x19:
							return "Heavy Duty Euro OBD Stage II without NOx control (HD EOBD-II)";
						case 0x1A:
							return "Heavy Duty Euro OBD Stage II with NOx control (HD EOBD-II N)";
						case 0x1B:
							return "Reserved";
						case 0x1C:
							return "Brazil OBD Phase 1 (OBDBr-1)";
						case 0x1D:
							return "Brazil OBD Phase 2 (OBDBr-2)";
						case 0x1E:
							return "Korean OBD (KOBD)";
						case 0x1F:
							return "India OBD I (IOBD I)";
						case 0x20:
							return "India OBD II (IOBD II)";
						case 0x21:
							return "Heavy Duty Euro OBD Stage VI (HD EOBD-IV)";
						default:
							// A is unboxed for these comparisons. Only 0x00 and values above 0xFF
							// fit neither range.
							if (A >= 0x22 && A <= 0xFA) {
								return "Reserved";
							} else if (A >= 0xFB && A <= 0xFF) {
								return "Not available for assignment (SAE J1939 special meaning)";
							}
							// other values fall through to case 28
						}
					}
				} catch (Exception e) {
					return "NO DATA";
				}

			// 				01 1D	 O2S location: Banks 1-4, Sensors 1-2
			case 28:
				if (A == null) {
					return "NO DATA";
				} else {
					// Same bit reading as case 18, but the bits pair up as sensors 1 and 2 of
					// banks 1 to 4. A = 0x11 ("00010001") marks bank 1 sensor 1 and bank 3 sensor
					// 1.
					String aStr = toPaddedBinary((int) A);
					String sensorConfiguration = "" + "Bank 1-Sensor 1 : " + aStr.charAt(7) + ", ";
					sensorConfiguration += "Bank 1-Sensor 2 : " + aStr.charAt(6) + ", ";
					sensorConfiguration += "Bank 2-Sensor 1 : " + aStr.charAt(5) + ", ";
					sensorConfiguration += "Bank 2-Sensor 2 : " + aStr.charAt(4) + "; ";
					sensorConfiguration += "Bank 3-Sensor 1 : " + aStr.charAt(3) + ", ";
					sensorConfiguration += "Bank 3-Sensor 2 : " + aStr.charAt(2) + ", ";
					sensorConfiguration += "Bank 4-Sensor 1 : " + aStr.charAt(1) + ", ";
					sensorConfiguration += "Bank 4-Sensor 2 : " + aStr.charAt(0);

					return sensorConfiguration;
				}

			//				01 1E	 bit encoded	[A0] PTO Status (1 == enabled)
			case 29:
				if (A == null) {
					return "NO DATA";
				} else {
					// Only bit 0 of A is tested, so A = 0x01 and A = 0xFF both report active and
					// any even value reports the other text.
					String ptoStatusBin = toPaddedBinary(A);
					return "" + "Power Take Off (PTO) status : " + (ptoStatusBin.charAt(7) == '1' ? "active" : "deactive");
				}

			//				01 1F	 A*256 + B	Run time since engine start
			case 30:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// Plain 16-bit big-endian value: A = 1 and B = 44 give 300. The result is at
					// most 65535 for byte inputs.
					String resultStr = "" + ((int) A * 256 + (int) B);
					return resultStr;
				}
			// 				01 20	 Bit encoded [A7..D0] == [PIDs 21-40]	PIDs
			// supported [21 - 40]
			case 31:
				// The support bitmap is not decoded into PID numbers. The caller gets the list
				// text, for example "[65, 32, 190, 31, 168, 19]".
				return listToString(buffer);

			//				01 21	 A*256 + B	Distance traveled with malfunction
			// indicator on
			case 32:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// Same A * 256 + B reading as case 30, with no scaling.
					return "" + ((int) A * 256 + (int) B);
				}

			// 				01 22	 (A*256 + B)*0.079	Fuel Rail Pressure (relative
			// to manifold vacuum)
			case 33:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// This is the only case here that computes in double. The product is written
					// by string concatenation, so it always carries a decimal point, as in "0.0",
					// and may show a binary floating-point fraction.
					double result = (((int) A * 256 + (int) B) * 0.079);
					return "" + result;
				}
			// 				01 23	 (A*256 + B)*10	Fuel Rail Gauge Pressure (diesel,
			// or gasoline direct injection)
			case 34:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// Scales the 16-bit value by 10. At most 65535 * 10 = 655350, which fits in an
					// int.
					return "" + (((int) A * 256 + (int) B) * 10);
				}
			// 				01 24 - 01 2B	 (A*256 + B)*2/65536	Fuel–Air Equivalence Ratio
			// (lambda) and voltage

			case 35:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else {
						// Both values use integer division. AB = 0x8000 (32768) gives a ratio of
						// 32768*2/65536 = 1, and CD = 0x8000 a voltage of 32768*8/65536 = 4. Any AB
						// below 32768 gives a ratio of 0. A reply without C and D gives "NO DATA".
						String resultStr = "" + "AB: Fuel–Air Equivalence Ratio:" + ((int) A * 256 + (int) B) * 2 / 65536
								+ "\r\n";
						resultStr += "CD: Voltage:" + ((int) C * 256 + (int) D) * 8 / 65536;
						return resultStr;
					}

				} catch (Exception e) {
					return "NO DATA";
				}

			// Cases 36 to 42 repeat case 35 term for term, so a formula change has to be made in
			// all eight cases.
			case 36:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else {
						String resultStr = "" + "AB: Fuel–Air Equivalence Ratio:" + ((int) A * 256 + (int) B) * 2 / 65536
								+ "\r\n";
						resultStr += "CD: Voltage:" + ((int) C * 256 + (int) D) * 8 / 65536;
						return resultStr;
					}

				} catch (Exception e) {
					return "NO DATA";
				}

			case 37:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else {
						String resultStr = "" + "AB: Fuel–Air Equivalence Ratio:" + ((int) A * 256 + (int) B) * 2 / 65536
								+ "\r\n";
						resultStr += "CD: Voltage:" + ((int) C * 256 + (int) D) * 8 / 65536;
						return resultStr;
					}

				} catch (Exception e) {
					return "NO DATA";
				}

			case 38:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else {
						String resultStr = "" + "AB: Fuel–Air Equivalence Ratio:" + ((int) A * 256 + (int) B) * 2 / 65536
								+ "\r\n";
						resultStr += "CD: Voltage:" + ((int) C * 256 + (int) D) * 8 / 65536;
						return resultStr;
					}

				} catch (Exception e) {
					return "NO DATA";
				}

			case 39:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else {
						String resultStr = "" + "AB: Fuel–Air Equivalence Ratio:" + ((int) A * 256 + (int) B) * 2 / 65536
								+ "\r\n";
						resultStr += "CD: Voltage:" + ((int) C * 256 + (int) D) * 8 / 65536;
						return resultStr;
					}

				} catch (Exception e) {
					return "NO DATA";
				}

			case 40:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else {
						String resultStr = "" + "AB: Fuel–Air Equivalence Ratio:" + ((int) A * 256 + (int) B) * 2 / 65536
								+ "\r\n";
						resultStr += "CD: Voltage:" + ((int) C * 256 + (int) D) * 8 / 65536;
						return resultStr;
					}

				} catch (Exception e) {
					return "NO DATA";
				}

			case 41:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else {
						String resultStr = "" + "AB: Fuel–Air Equivalence Ratio:" + ((int) A * 256 + (int) B) * 2 / 65536
								+ "\r\n";
						resultStr += "CD: Voltage:" + ((int) C * 256 + (int) D) * 8 / 65536;
						return resultStr;
					}

				} catch (Exception e) {
					return "NO DATA";
				}

			case 42:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else {
						String resultStr = "" + "AB: Fuel–Air Equivalence Ratio:" + ((int) A * 256 + (int) B) * 2 / 65536
								+ "\r\n";
						resultStr += "CD: Voltage:" + ((int) C * 256 + (int) D) * 8 / 65536;
						return resultStr;
					}

				} catch (Exception e) {
					return "NO DATA";
				}

			// 				01 2C	 A * 100/255	Commanded EGR
			case 43:
				if (A == null) {
					return "NO DATA";
				} else {
					// Truncating percentage, the same formula used by cases 45, 46, 68, 70 to 75,
					// 81, 89 and 90.
					return "" + (((int) A * 100) / 255);
				}
			// 				01 2D	 (A-128) * 100/128	EGR error
			case 44:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + ((((int) A * 100 / 128) - 100));
				}
			// 				01 2E	 A * 100/255	Commanded evaporative purge
			case 45:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 100) / 255);
				}
			// 				01 2F	 A * 100/255	Fuel Level Input
			case 46:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 100) / 255);
				}
			// 				01 30	 A	# of warm-ups since codes cleared
			case 47:
				if (A == null) {
					return "NO DATA";
				} else {
					// Count returned as the raw byte, for example 0xFF reads "255".
					return "" + (A);
				}
			//				01 31	 A*256 + B	Distance traveled since codes cleared
			case 48:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// Distance as a 16-bit value. A = 0x01 and B = 0x00 give 256.
					return "" + (((int) A * 256) + (int) B);
				}
			//				01 32	 Evap. System Vapor Pressure
			case 49:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else {
						// Divides the 16-bit value by 4 with truncation inside the try. A = 0 and
						// B = 7 give 1.
						return "" + (((((int) A) * 256) + (int) B)) / 4;
					}
				} catch (Exception e) {
					return "NO DATA";
				}
			//				01 33	 A	Barometric pressure
			case 50:
				if (A == null) {
					return "NO DATA";
				} else {
					// Raw byte in decimal with no offset.
					return "" + (A);
				}
			//				01 34 - 01 3B	 Oxygen sensor equivalence ratio and current

			case 51:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else if (C == null) {
						return "NO DATA";
					} else if (D == null) {
						return "NO DATA";
					} else {
						// Integer arithmetic gives only 0 or 1 here. AB below 32768 gives 0, and
						// AB from 32768 to 65535 gives 1.
						int er = (((int) A * 256) + (int) B) * 2 / 65536;
						// Because D is below 256, (C * 256 + D) / 256 equals C, so D never changes
						// the result. C = 0x80 gives 0 and C = 0x81 gives 1.
						int ec = ((((int) C * 256) + (int) D) / 256) - 128;

						String resultStr = "AB: Fuel–Air Equivalence Ratio = " + er + ";";
						resultStr += "CD: Current = " + ec;

						return resultStr;
					}
				} catch (Exception e) {
					return "NO DATA";
				}

			// Cases 52 to 58 repeat case 51 exactly. All four bytes are required, unlike cases 35
			// to 42, which check only A and B.
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else if (C == null) {
						return "NO DATA";
					} else if (D == null) {
						return "NO DATA";
					} else {
						int er = (((int) A * 256) + (int) B) * 2 / 65536;
						int ec = ((((int) C * 256) + (int) D) / 256) - 128;

						String resultStr = "AB: Fuel–Air Equivalence Ratio = " + er + ";";
						resultStr += "CD: Current = " + ec;

						return resultStr;
					}
				} catch (Exception e) {
					return "NO DATA";
				}

			// 				01 3C - 01 3F	 ((A*256)+B)/10 - 40	Catalyst temperature
			case 59:
			case 60:
			case 61:
			case 62:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else {
						// Two-byte value in tenths with an offset of 40. AB = 1000 (A = 3, B =
						// 232) gives 100 - 40 = 60.
						return "" + (((((int) A * 256) + (int) B) / 10) - 40);
					}
				} catch (Exception e) {
					return "NO DATA";
				}

			// 				01 41	 Bit encoded	Monitor status this drive cycle
			case 64:
				try {
					if (A == null) {
						return "NO DATA";
					} else if (B == null) {
						return "NO DATA";
					} else if (C == null) {
						return "NO DATA";
					} else if (D == null) {
						return "NO DATA";
					} else {
						// Same bit layout as case 0, but all of A to D must be present and A is
						// not read, so no MIL or code-count line is printed.
						String b_bin = toPaddedBinary((int) B);
						String c_bin = toPaddedBinary((int) C);
						String d_bin = toPaddedBinary((int) D);

						String misfireMon = "" + "Misfire - Test available : " + b_bin.charAt(7) + ";\r\n";
						misfireMon += "Misfire - Test incomplete : " + b_bin.charAt(3) + ";\r\n";
						misfireMon += "Fuel System - Test available : " + b_bin.charAt(6) + ";\r\n";
						misfireMon += "Fuel System - Test incomplete : " + b_bin.charAt(2) + ";\r\n";
						misfireMon += "Components - Test available : " + b_bin.charAt(5) + ";\r\n";
						misfireMon += "Components - Test incomplete : " + b_bin.charAt(1) + ";\r\n";

						String catalystMon = "";
						String heatedCatalyst = "";
						String evaporativeSystem = "";
						String secondaryAirSystem = "";
						String acRefrigerantSystem = "";
						String oxygenSensorMon = "";
						String oxygenSensorHeaterMon = "";
						String egrMon = "";

						// Each monitor group starts as "" and is filled only when its branch runs,
						// so the joined message holds just one of the two label sets.
						boolean testNOxScrMon = b_bin.charAt(4) == '0';
						if (testNOxScrMon) {
							catalystMon = "" + "Catalyst - Test available : " + c_bin.charAt(7) + ";\r\n";
							catalystMon += "Catalyst - Test incomplete : " + d_bin.charAt(7) + ";\r\n";
							heatedCatalyst = "" + "Heated Catalyst - Test available : " + c_bin.charAt(6) + ";\r\n";
							heatedCatalyst += "Heated Catalyst - Test incomplete : " + d_bin.charAt(6) + ";\r\n";
							evaporativeSystem = "" + "Evaporative System - Test available : " + c_bin.charAt(5) + ";\r\n";
							evaporativeSystem += "Evaporative System - Test incomplete : " + d_bin.charAt(5) + ";\r\n";
							secondaryAirSystem = "" + "Secondary Air System - Test available : " + c_bin.charAt(4) + ";\r\n";
							secondaryAirSystem += "Secondary Air System - Test incomplete : " + d_bin.charAt(4) + ";\r\n";
							acRefrigerantSystem = "" + "A/C Refrigerant - Test available : " + c_bin.charAt(3) + ";\r\n";
							acRefrigerantSystem += "A/C Refrigerant - Test incomplete : " + d_bin.charAt(3) + ";\r\n";
							oxygenSensorMon = "" + "Oxygen Sensor - Test available : " + c_bin.charAt(2) + ";\r\n";
							oxygenSensorMon += "Oxygen Sensor - Test incomplete : " + d_bin.charAt(2) + ";\r\n";
							oxygenSensorHeaterMon = "" + "Oxygen Sensor Heater - Test available : " + c_bin.charAt(1) + ";\r\n";
							oxygenSensorHeaterMon += "Oxygen Sensor Heater - Test incomplete : " + d_bin.charAt(1) + ";\r\n";
							egrMon = "" + "EGR System - Test available : " + c_bin.charAt(0) + ";\r\n";
							egrMon += "EGR System - Test incomplete : " + d_bin.charAt(0) + ";\r\n";
						}

						String catalystNMHC = "";
						String noxScrMonitor = "";
						String boostPressureMon = "";
						String exhaustGasSensorMon = "";
						String pmFilterMon = "";
						String egrVvtMon = "";

						boolean propulsionIgnition = b_bin.charAt(4) == '1';
						if (propulsionIgnition) {
							catalystNMHC = "" + "NMHC Catalyst - Test available : " + c_bin.charAt(7) + ";\r\n";
							catalystNMHC += "NMHC Catalyst - Test incomplete : " + d_bin.charAt(7) + ";\r\n";
							noxScrMonitor = "" + "NOx/SCR Monitor - Test available : " + c_bin.charAt(6) + ";\r\n";
							noxScrMonitor += "NOx/SCR Monitor - Test incomplete : " + d_bin.charAt(6) + ";\r\n";
							boostPressureMon = "" + "Boost Pressure - Test available : " + c_bin.charAt(4) + ";\r\n";
							boostPressureMon += "Boost Pressure - Test incomplete : " + d_bin.charAt(4) + ";\r\n";
							exhaustGasSensorMon = "" + "Exhaust Gas Sensor - Test available : " + c_bin.charAt(2) + ";\r\n";
							exhaustGasSensorMon += "Exhaust Gas Sensor - Test incomplete : " + d_bin.charAt(2) + ";\r\n";
							pmFilterMon = "" + "PM filter monitoring - Test available : " + c_bin.charAt(1) + ";\r\n";
							pmFilterMon += "PM filter monitoring - Test incomplete : " + d_bin.charAt(1) + ";\r\n";
							egrVvtMon = "" + "EGR and/or VVT System - Test available : " + c_bin.charAt(0) + ";\r\n";
							egrVvtMon += "EGR and/or VVT System - Test incomplete : " + d_bin.charAt(0) + ";\r\n";
						}

						// The common monitors always come first, then the first label set, then
						// the second. Only one of the two sets is non-empty, so no monitor line
						// appears twice.
						String msg = misfireMon + catalystMon + heatedCatalyst + evaporativeSystem + secondaryAirSystem
								+ acRefrigerantSystem + oxygenSensorMon + oxygenSensorHeaterMon + egrMon + catalystNMHC
								+ noxScrMonitor + boostPressureMon + exhaustGasSensorMon + pmFilterMon + egrVvtMon;

						return msg;
					}

				} catch (Exception e) {
					return "NO DATA";
				}

			// 				01 42	 (A*256 + B)/1000	Control module voltage
			case 65:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// Integer division truncates to whole units. A = 0x30 and B = 0xD4 give 12500
					// / 1000 = 12.
					int v = (((int) A * 256) + (int) B) / 1000;
					return "" + v;
				}

			// 				01 43	 (A*256 + B)*100/255	Absolute load value
			case 66:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// Multiplying before dividing keeps precision, and the largest value 65535 *
					// 100 = 6553500 still fits in an int. AB = 255 gives 100.
					int v = (((int) A * 256) + (int) B) * 100 / 255;
					return "" + v;
				}
			// 				01 44	 (A*256 + B)*2/65536	Commanded Fuel–Air equivalence
			// ratio (lambda)
			case 67:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// Like case 51's ratio, this is 0 for AB below 32768 and 1 above it, since
					// 65535 * 2 / 65536 truncates to 1.
					int v = (((int) A * 256) + (int) B) * 2 / 65536;
					return "" + v;
				}
			// 				01 45	 (A * 100) / 255	Relative throttle position
			case 68:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 100) / 255);
				}

			// 				01 46	 A - 40	Ambient air temperature
			case 69:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + ((int) A - 40);
				}
			// 				01 47	 (A * 100) / 255	Absolute throttle position B
			case 70:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 100) / 255);
				}

			// 				01 48 	(A * 100) / 255	Absolute throttle position C
			// 				01 49 	(A * 100) / 255	Accelerator pedal position D
			// 				01 4A 	(A * 100) / 255	Accelerator pedal position E
			// 				01 4B 	(A * 100) / 255	Accelerator pedal position F
			// 				01 4C 	(A * 100) / 255	Commanded throttle actuator
			case 71:
				// Cases 71 to 75 share one truncating percentage formula, so A = 128 gives 50 in
				// each.
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 100) / 255);
				}
			case 72:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 100) / 255);
				}
			case 73:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 100) / 255);
				}
			case 74:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 100) / 255);
				}
			case 75:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 100) / 255);
				}

			// 				01 4D 	A*256 + B	Time run with MIL on
			// 				01 4E 	A*256 + B	Time since trouble codes cleared
			case 76:
				// Cases 76 and 77 both return the 16-bit value unscaled.
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 256) + (int) B);
				}
			case 77:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					return "" + (((int) A * 256) + (int) B);
				}

			// 				01 4F 	data code	Maximum values for equivalence ratio, oxygen sensor voltage,
			// oxygen sensor current and intake manifold pressure
			case 78:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else if (C == null) {
					return "NO DATA";
				} else if (D == null) {
					return "NO DATA";
				} else {
					// the summary is built, but the raw buffer is returned
					String msg = "" + "Maximum value for Fuel–Air equivalence ratio :" + A + ";\r\n";
					msg += "Maximum value for oxygen sensor voltage :" + B + ";\r\n";
					msg += "Maximum value for oxygen sensor current :" + C + ";\r\n";
					msg += "Maximum value for pressure :" + ((int) D * 10) + ";\r\n";
					return listToString(buffer);
				}

			// 				01 51	 A	Fuel Type
			case 80:
				if (A == null) {
					return "NO DATA";
				} else {
					switch ((int) A) {
					// The labels 00 to 07 are octal literals in Java and equal their decimal
					// values. 8 and 9 have to be written without a leading zero, because 08 and 09
					// are not valid octal.
					case 00:
						return "Not available";
					case 01:
						return "Gasoline";
					case 02:
						return "Methanol";
					case 03:
						return "Ethanol";
					case 04:
						return "Diesel";
					case 05:
						return "LPG";
					case 06:
						return "CNG";
					case 07:
						return "Propane";
					case 8:
						return "Electric";
					case 9:
						return "Bifuel running Gasoline";
					case 10:
						return "Bifuel running Methanol";
					case 11:
						return "Bifuel running Ethanol";
					case 12:
						return "Bifuel running LPG";
					case 13:
						return "Bifuel running CNG";
					case 14:
						return "Bifuel running Propane";
					case 15:
						return "Bifuel running Electricity";
					case 16:
						return "Bifuel running electric and combustion engine";
					case 17:
						return "Hybrid gasoline";
					case 18:
						return "Hybrid Ethanol";
					case 19:
						return "Hybrid Diesel";
					case 20:
						return "Hybrid Electric";
					case 21:
						return "Hybrid running electric and combustion engine";
					case 22:
						return "Hybrid Regenerative";
					case 23:
						return "Bifuel running diesel";
					// Codes above 23 have no label and come back as their decimal value, for
					// example "24".
					default:
						return "" + A;
					}
				}

			// 				01 52 	A	Ethanol fuel %
			case 81:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + ((int) A * 100) / 255;
				}
			// 				01 53 	(A * 256 + B) / 200	Absolute Evap system Vapor Pressure
			// 				01 54 	A*256 + B - 32767	Evap system vapor pressure
			case 82:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// Truncating division by 200. AB = 1000 gives 5.
					return "" + ((int) A * 256 + (int) B) / 200;
				}
			case 83:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// The offset gives negative results below 32767. A = 0x80 and B = 0x00 give
					// 32768 - 32767 = 1, and A = B = 0 gives -32767.
					return "" + ((int) A * 256 + (int) B - 32767);
				}

			// 				01 55 	(A-128) * 100/128	Short term secondary oxygen sensor trim, A: bank 1, B: bank 3
			// 				01 56	(A-128) * 100/128	Long term secondary oxygen sensor trim, A: bank 1, B: bank 3
			// 				01 57	(A-128) * 100/128	Short term secondary oxygen sensor trim, A: bank 2, B: bank 4
			// 				01 58 	(A-128) * 100/128	Long term secondary oxygen sensor trim, A: bank 2, B: bank 4
			// 				01 59	(((A*256)+B)*10)	Fuel rail pressure (absolute)
			// 				01 5A 	A * 100/255	Relative accelerator pedal position
			// 				01 5B 	A * 100/255 	Hybrid battery pack remaining life
			// 				01 5C 	A - 40	Engine oil temperature
			// 				01 5D 	((A*256)+B)/128 - 210	Fuel injection timing
			case 84:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// Each byte is a separate trim using the case 5 formula, and the output has
					// one line per bank. Cases 86 and 87 label the same bytes as banks 2 and 4.
					int bank1 = (((int) A) * 100 / 128) - 100;
					int bank3 = (((int) B) * 100 / 128) - 100;
					String str = "" + "Bank 1 :" + bank1 + ";\r\n";
					str = str + "Bank 3 :" + bank3;
					return str;
				}
			case 85:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					int bank1 = (((int) A) * 100 / 128) - 100;
					int bank3 = (((int) B) * 100 / 128) - 100;
					String str = "" + "Bank 1 :" + bank1 + ";\r\n";
					str = str + "Bank 3 :" + bank3;
					return str;
				}
			case 86:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					int bank2 = (((int) A) * 100 / 128) - 100;
					int bank4 = (((int) B) * 100 / 128) - 100;
					String str = "" + "Bank 2 :" + bank2 + ";\r\n";
					str = str + "Bank 4 :" + bank4;
					return str;
				}
			case 87:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					int bank2 = (((int) A) * 100 / 128) - 100;
					int bank4 = (((int) B) * 100 / 128) - 100;
					String str = "" + "Bank 2 :" + bank2 + ";\r\n";
					str = str + "Bank 4 :" + bank4;
					return str;
				}
			case 88:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// Same scaling as case 34, so the result is at most 655350.
					int v = (((int) A) * 256 + (int) B) * 10;
					return "" + v;
				}
			case 89:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + ((int) A * 100) / 255;
				}
			case 90:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + ((int) A * 100) / 255;
				}
			case 91:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + ((int) A - 40);
				}
			case 92:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// Integer division truncates before the offset. AB = 26880 (A = 0x69, B =
					// 0x00) gives 210 - 210 = 0.
					int v = (((int) A) * 256 + (int) B) / 128 - 210;
					return "" + v;
				}

			// 				01 5E 	((A*256)+B)/20	Engine fuel rate
			case 93:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// Divides by 20 with truncation. AB = 400 gives 20.
					int v = (((int) A) * 256 + (int) B) / 20;
					return "" + v;
				}
			// 				01 5F 	Emission requirements to which vehicle is designed
			case 94:
				if (A == null) {
					return "NO DATA";
				} else {
					// Returns the eight-character bit string of A, for example "00000101" for 5,
					// rather than decoded text.
					return toPaddedBinary((int) A);
				}
			//				01 60 	Bit encoded [A7..D0] == [PIDs 61-80]	PIDs supported [61 - 80]
			case 95:
				// Support bitmap returned as the raw list text, like cases 31 and 159.
				return listToString(buffer);

			// 				01 61 	A - 125	Driver's demand engine – torque percent
			case 96:
				if (A == null) {
					return "NO DATA";
				} else {
					// Offset of 125 over the full byte range: A = 125 gives 0, A = 0 gives -125
					// and A = 255 gives 130.
					return "" + ((int) A - 125);
				}
			// 				01 62 	A - 125	Actual engine – torque percent
			case 97:
				if (A == null) {
					return "NO DATA";
				} else {
					return "" + ((int) A - 125);
				}
			// 				01 63 	A*256 + B	Engine reference torque
			case 98:
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else {
					// Unscaled 16-bit value. A = 0x01 and B = 0xF4 give 500.
					return "" + (((int) A * 256) + (int) B);
				}

			//				01 64 	A-125; B-125; C-125; D-125; E- 125	Engine percent torque data
			//				A = Engine torque (Idle)
			//				B = (Engine point 1)
			//				C = (Engine point 2)
			//				D = (Engine point 3)
			//				E = (Engine point 4)

			case 99:
				// E is item 6, so a reply of fewer than seven items returns "NO DATA". Each of the
				// five lines is its byte minus 125.
				if (A == null) {
					return "NO DATA";
				} else if (B == null) {
					return "NO DATA";
				} else if (C == null) {
					return "NO DATA";
				} else if (D == null) {
					return "NO DATA";
				} else if (E == null) {
					return "NO DATA";
				} else {
					String msg = "" + "A-125 Idle :" + ((int) A - 125) + ";\r\n";
					msg += "B-125 Engine point 1:" + ((int) B - 125) + ";\r\n";
					msg += "C-125 Engine point 2:" + ((int) C - 125) + ";\r\n";
					msg += "D-125 Engine point 3:" + ((int) D - 125) + ";\r\n";
					msg += "E-125 Engine point 4:" + ((int) E - 125) + ";\r\n";
					return msg;
				}

			// 				01 65 	data code	Auxiliary input / output supported
			case 100:
				if (A == null) {
					return "NO DATA";
				} else {
					// Like case 94, the bit string of A is returned undecoded.
					return toPaddedBinary((int) A);
				}
			// These PIDs have no formula here, so the caller gets the whole reply in decimal list
			// form.
			case 101:
				return listToString(buffer);
			case 102:
				return listToString(buffer);
			case 103:
				return listToString(buffer);
			case 104:
				return listToString(buffer);
			case 106:
				return listToString(buffer);
			case 107:
				return listToString(buffer);
			case 108:
				return listToString(buffer);
			case 109:
				return listToString(buffer);
			case 110:
				return listToString(buffer);
			case 111:
				return listToString(buffer);
			case 112:
				return listToString(buffer);
			case 113:
				return listToString(buffer);
			case 114:
				return listToString(buffer);
			case 115:
				return listToString(buffer);
			case 116:
				return listToString(buffer);
			case 117:
				return listToString(buffer);
			//				01 78 	Exhaust Gas Temperature Bank 2
			case 120:
				if (A == null) {
					return "NO DATA";
				} else {
					// Request "79" maps to p = 120 and lands here. Bits 0 to 3 of A, at charAt 7
					// to 4, flag sensors 1 to 4.
					String A_bin = toPaddedBinary((int) A);
					String msg = "" + "Supported EGT sensors;\r\n";
					msg += "EGT bank 2, sensor 4 Supported? : " + A_bin.charAt(4) + ";\r\n";
					msg += "EGT bank 2, sensor 3 Supported? : " + A_bin.charAt(5) + ";\r\n";
					msg += "EGT bank 2, sensor 2 Supported? : " + A_bin.charAt(6) + ";\r\n";
					msg += "EGT bank 2, sensor 1 Supported? : " + A_bin.charAt(7) + ";\r\n";

					// Each temperature needs both of its bytes and is skipped, not reported as
					// missing, when either is absent. All four temperatures need a reply of at
					// least eleven items.
					if (B != null && C != null) {
						// Two-byte value in tenths with an offset of 40. B = 0x0F and C = 0xA0
						// give 4000 / 10 - 40 = 360.
						int egt1 = ((((int) B * 256) + (int) C) / 10) - 40;
						msg += "Temperature read by EGT21 : " + egt1 + ";\r\n";
					}

					if (D != null && E != null) {
						int egt2 = ((((int) D * 256) + (int) E) / 10) - 40;
						msg += "Temperature read by EGT22 : " + egt2 + ";\r\n";
					}
					
					if (F != null && G != null) {
						int egt3 = ((((int) F * 256) + (int) G) / 10) - 40;
						msg += "Temperature read by EGT23 : " + egt3 + ";\r\n";
					}
					
					if (H != null && I != null) {
						int egt4 = ((((int) H * 256) + (int) I) / 10) - 40;
						msg += "Temperature read by EGT24 : " + egt4 + ";\r\n";
					}
					
					return msg;
				}
			//				01 77 	Exhaust Gas Temperature Bank 1
			case 119:
				if (A == null) {
					return "NO DATA";
				} else {
					// Request "78" maps to p = 119. The bit and temperature handling match case
					// 120; only the bank 1 labels differ.
					String A_bin = toPaddedBinary((int) A);
					String msg = "" + "Supported EGT sensors;\r\n";
					msg += "EGT bank 1, sensor 4 Supported? : " + A_bin.charAt(4) + ";\r\n";
					msg += "EGT bank 1, sensor 3 Supported? : " + A_bin.charAt(5) + ";\r\n";
					msg += "EGT bank 1, sensor 2 Supported? : " + A_bin.charAt(6) + ";\r\n";
					msg += "EGT bank 1, sensor 1 Supported? : " + A_bin.charAt(7) + ";\r\n";

					if (B != null && C != null) {
						int egt1 = ((((int) B * 256) + (int) C) / 10) - 40;
						msg += "Temperature read by EGT11 : " + egt1 + ";\r\n";
					}

					if (D != null && E != null) {
						int egt2 = ((((int) D * 256) + (int) E) / 10) - 40;
						msg += "Temperature read by EGT12 : " + egt2 + ";\r\n";
					}
					
					if (F != null && G != null) {
						int egt3 = ((((int) F * 256) + (int) G) / 10) - 40;
						msg += "Temperature read by EGT13 : " + egt3 + ";\r\n";
					}
					
					if (H != null && I != null) {
						int egt4 = ((((int) H * 256) + (int) I) / 10) - 40;
						msg += "Temperature read by EGT14 : " + egt4 + ";\r\n";
					}
					
					return msg;
				}

			// Raw list output for PIDs "7A" to "9F", which are not decoded here.
			case 121:
				return listToString(buffer);
			case 122:
				return listToString(buffer);
			case 123:
				return listToString(buffer);
			case 124:
				return listToString(buffer);
			case 125:
				return listToString(buffer);
			case 126:
				return listToString(buffer);
			case 127:
				return listToString(buffer);
			case 128:
				return listToString(buffer);
			case 129:
				return listToString(buffer);
			case 130:
				return listToString(buffer);
			case 131:
				return listToString(buffer);
			case 132:
				return listToString(buffer);
			case 133:
				return listToString(buffer);
			case 134:
				return listToString(buffer);
			case 135:
				return listToString(buffer);
			case 136:
				return listToString(buffer);
			case 137:
				return listToString(buffer);
			case 138:
				return listToString(buffer);
			case 139:
				return listToString(buffer);
			case 140:
				return listToString(buffer);
			case 141:
				return listToString(buffer);
			case 142:
				return listToString(buffer);
			case 143:
				return listToString(buffer);
			case 144:
				return listToString(buffer);
			case 145:
				return listToString(buffer);
			case 146:
				return listToString(buffer);
			case 147:
				return listToString(buffer);
			case 148:
				return listToString(buffer);
			case 149:
				return listToString(buffer);
			case 150:
				return listToString(buffer);
			case 151:
				return listToString(buffer);
			case 152:
				return listToString(buffer);
			case 153:
				return listToString(buffer);
			case 154:
				return listToString(buffer);
			case 155:
				return listToString(buffer);
			case 156:
				return listToString(buffer);
			case 157:
				return listToString(buffer);
			case 158:
				return listToString(buffer);
			// 01 A0 	Bit encoded [A7..D0] == [PIDs A1-C0]	PIDs supported [A1 - C0]
			case 159:
				// From here to case 206, each listed PID returns the raw list text. p = 164 has no
				// case and reaches the same result through the final return.
				return listToString(buffer);
			case 160:
				return listToString(buffer);
			case 161:
				return listToString(buffer);
			case 162:
				return listToString(buffer);
			case 163:
				return listToString(buffer);
			case 165:
				return listToString(buffer);
			case 166:
				return listToString(buffer);
			case 167:
				return listToString(buffer);
			case 168:
				return listToString(buffer);
			case 169:
				return listToString(buffer);
			case 170:
				return listToString(buffer);
			case 171:
				return listToString(buffer);
			case 172:
				return listToString(buffer);
			case 173:
				return listToString(buffer);
			case 174:
				return listToString(buffer);
			case 175:
				return listToString(buffer);
			case 176:
				return listToString(buffer);
			case 177:
				return listToString(buffer);
			case 178:
				return listToString(buffer);
			case 179:
				return listToString(buffer);
			case 180:
				return listToString(buffer);
			case 181:
				return listToString(buffer);
			case 182:
				return listToString(buffer);
			case 183:
				return listToString(buffer);
			case 184:
				return listToString(buffer);
			case 185:
				return listToString(buffer);
			case 186:
				return listToString(buffer);
			case 187:
				return listToString(buffer);
			case 188:
				return listToString(buffer);
			case 189:
				return listToString(buffer);
			case 190:
				return listToString(buffer);
			// 01 C0 	Bit encoded	PIDs supported [C1 - E0]
			case 191:
				return listToString(buffer);
			case 192:
				return listToString(buffer);
			case 193:
				return listToString(buffer);
			case 194:
				return listToString(buffer);
			case 195:
				return listToString(buffer);
			case 196:
				return listToString(buffer);
			case 197:
				return listToString(buffer);
			case 198:
				return listToString(buffer);
			case 199:
				return listToString(buffer);
			case 200:
				return listToString(buffer);
			case 201:
				return listToString(buffer);
			case 202:
				return listToString(buffer);
			case 203:
				return listToString(buffer);
			case 204:
				return listToString(buffer);
			case 205:
				return listToString(buffer);
			case 206:
				return listToString(buffer);
			}

			// This is reached by p = -1 and by the five p values with no case. It gives the same
			// raw list text as the explicit raw cases.
			return listToString(buffer);

		}
	}

	/**
	 * Builds one five-character code per byte pair of the reply, in reply order. It returns an
	 * empty list when the first pair is incomplete, and null when the reply itself is null.
	 */
	public static List<String> decodeDtcs(ArrayList<Integer> buffer) {
		if (buffer != null) {

			// A and B are declared outside the loop, so each keeps its last value from one
			// iteration to the next instead of going back to null.
			Integer A = null, B = null;

			List<String> codes = new ArrayList<>();
			String A_bin, B_bin;

			// Codes are read as byte pairs after each frame's 43 header byte (a frame holds three
			// codes, 7 bytes), so the pairs are (1,2), (3,4), (5,6), (8,9) and so on. A pair of
			// 0x00, 0x00 still yields "P0000" and is added like any other code.
			for (int i = 1; i < buffer.size(); i = (i + 2) % 7 == 0 ? i + 3 : i + 2) {

				// Continuing the step rule, index 12 jumps to 15 because 14 is a multiple of 7.
				// The next pairs are (10,11), (12,13) and (15,16). For a seven-item reply, index 8
				// fails the loop test after the pair at (5,6), and three codes come out.
				if (i < buffer.size()) {
					A = buffer.get(i);
				}
				if (i + 1 < buffer.size()) {
					B = buffer.get(i + 1);
				}

				// On the first pass B is still null when the reply has only two items, for example
				// [0x43, 0x01]. That sends the loop to the break with an empty list.
				if (A != null && B != null) {
					A_bin = toPaddedBinary((int) A);
					B_bin = toPaddedBinary((int) B);

					if (A_bin.length() < 8) {
						int n = A_bin.length();
						for (int j = 0; j < (8 - n); j++) {
							A_bin = "0" + A_bin;
						}
					}

					if (B_bin.length() < 8) {
						int n = B_bin.length();
						for (int j = 0; j < (8 - n); j++) {
							B_bin = "0" + B_bin;
						}
					}

					// The first byte gives a two-bit letter field, a two-bit digit and one nibble,
					// and the second byte gives two nibbles. For example, A = 0x01 ("00000001")
					// splits into "00", "00", "0001", and B = 0x33 ("00110011") splits into "0011"
					// and "0011".
					String alpha = A_bin.substring(0, 2);
					String beta = A_bin.substring(2, 4);
					String delta = A_bin.substring(4, 8);
					String charlie = B_bin.substring(0, 4);
					String coyote = B_bin.substring(4, 8);

					// The two-character field holds only '0' and '1', so one of the four cases
					// always matches and alpha always becomes a letter. The beta switch below
					// works the same way and gives a digit 0 to 3.
					switch (alpha) {
					case "00":
						alpha = "P";
						break;
					case "01":
						alpha = "C";
						break;
					case "10":
						alpha = "B";
						break;
					case "11":
						alpha = "U";
						break;
					}

					switch (beta) {
					case "00":
						beta = "0";
						break;
					case "01":
						beta = "1";
						break;
					case "10":
						beta = "2";
						break;
					case "11":
						beta = "3";
						break;
					}

					// Every four-character piece is made of binary digits, so binaryNibbleToHex
					// always finds a match and returns one hex digit.
					delta = binaryNibbleToHex(delta);
					charlie = binaryNibbleToHex(charlie);
					coyote = binaryNibbleToHex(coyote);

					// Continuing the example, "P" + "0" + "1" + "3" + "3" gives "P0133". beta is
					// reused to hold the finished code before it is added.
					beta = alpha + beta + delta + charlie + coyote;
					codes.add(beta);
				} else {
					// Stops the walk entirely, so the pairs after an incomplete one are never
					// read.
					break;
				}
			}

			return codes;

		}

		else {
			// A null reply gives null, not an empty list, so callers must check for null before
			// they iterate.
			return null;
		}
	}

	/**
	 * Uses ArrayList.toString, which writes the items in decimal with brackets and ", " between
	 * them, for example "[65, 12, 26, 248]". It is not hex, and it includes the two header items.
	 */
	private static String listToString(ArrayList<Integer> buffer) {
		return buffer.toString();
	}
}
