/*
 * Parses one magnetic-stripe track string into its card fields. It handles two forms: the IATA
 * form (start '%', format code 'B', '^' separators and a name field) and the ABA form (start ';',
 * '=' separators, no name). Each public factory creates an instance preset to FormatError with
 * blank fields, then walks the track left to right with a position cursor, reading, checking and
 * skipping one field at a time. The first failed check sets the matching FormatError_ status and
 * stops parsing, so later fields keep their blank defaults. A track reaches Valid only after all
 * fields pass and its last char is '?'; callers should read getStatus before trusting the getters.
 */
package com.box.card.reader;

import java.util.GregorianCalendar;

public class TrackData {

	/**
	 * Reflects the level of validity of the track.
	 * 
	 */
	public enum Status {
		/**
		 * FormatError alone is kept when the track is null or its length is out of range. Each
		 * FormatError_ value names the field whose check failed: start sentinel, format code, PAN,
		 * name, expiry date, service code, PVV or end sentinel.
		 */
		Valid, FormatError, FormatError_SS, FormatError_FC, FormatError_PAN, FormatError_NAME, FormatError_ED, FormatError_SD, FormatError_PVV, FormatError_ES, FormatError_LRC
	}

	/**
	 * Gets an error code (status) for the processed and parsed track.
	 * 
	 * @return track status
	 */
	public Status getStatus() {
		return _status;
	}

	/**
	 * Track data string.
	 * 
	 * @return track string
	 */
	public String getTrack() {
		return _track;
	}

	/**
	 * Track format code.
	 * 
	 * @return format code character
	 */
	public char getFormatCode() {
		return _formatCode;
	}

	/**
	 * Card PAN.
	 * 
	 * @return card Primary Account Number
	 */
	public String getPAN() {
		return _pan;
	}

	/**
	 * Three-digit country code.
	 * 
	 * @return country code if exists, otherwise empty
	 */
	public String getCountryCode() {
		return _countryCode;
	}

	/**
	 * The name as written on a card.
	 * 
	 * @return original name string
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Surname, extracted from the Name.
	 * 
	 * @return surname part of holder's name
	 */
	public String getSurname() {
		return _surname;
	}

	/**
	 * First name, extracted from the Name.
	 * 
	 * @return first name part of holder's name
	 */
	public String getFirstName() {
		return _firstName;
	}

	/**
	 * Expiration date.
	 * 
	 * @return instance of GregorianCalendar with expiration date
	 */
	public GregorianCalendar getExpiryDate() {
		return _expiryDate;
	}

	/**
	 * Service Code.
	 * 
	 * @return service code number string
	 */
	public String getServiceCode() {
		return _serviceCode;
	}

	/**
	 * PIN Verification Value.
	 * 
	 * @return PIN verification number string
	 */
	public String getPINVerificationValue() {
		return _pvv;
	}

	/**
	 * Discretionary Data.
	 * 
	 * @return discretionary data string
	 */
	public String getDiscretionaryData() {
		return _dd;
	}

	/**
	 * These are the start sentinel of each form, the '/' between surname and first name, the
	 * shared end sentinel, and the field separator of each form.
	 */
	private static final char SS_IATA_CHAR = '%';
	private static final char SS_ABA_CHAR = ';';
	private static final char SUS_CHAR = '/';
	private static final char ES_CHAR = '?';
	private static final char FS_IATA_CHAR = '^';
	private static final char FS_ABA_CHAR = '=';
	private static final char FORMAT_CODE_BANK = 'B';
	/**
	 * Inclusive length bounds, checked before any parsing starts.
	 */
	private static final int MIN_ABA_TRACK_LENGTH = 1;
	private static final int MAX_ABA_TRACK_LENGTH = 39;
	private static final int MIN_IATA_TRACK_LENGTH = 1;
	private static final int MAX_IATA_TRACK_LENGTH = 78;
	/**
	 * Added to the two-digit expiry year, so '25' becomes 2025.
	 */
	private static final int START_YEAR = 2000;
	/**
	 * Inclusive bounds on the PAN and name field lengths.
	 */
	private static final int MIN_PAN_LENGTH = 2;
	private static final int MAX_PAN_LENGTH = 19;
	private static final int MIN_NAME_LENGTH = 2;
	private static final int MAX_NAME_LENGTH = 29;

	/**
	 * Fixed widths of the country code, YYMM expiry, service code and PVV fields.
	 */
	private static final int CC_LENGTH = 3;
	private static final int ED_LENGTH = 4;
	private static final int SD_LENGTH = 3;
	private static final int PVV_LENGTH = 5;

	/**
	 * Because LRC_LENGTH is zero, the end sentinel is taken to be the track's last char.
	 */
	private static final int SS_POSITION = 0;
	private static final int LRC_LENGTH = 0;

	/**
	 * Each field keeps its constructor default unless parsing reached and filled it.
	 */
	private Status _status;
	private String _track;
	private char _formatCode;
	private String _pan;
	private String _countryCode;
	private String _name;
	private String _surname;
	private String _firstName;
	private GregorianCalendar _expiryDate;
	private String _serviceCode;
	private String _pvv;
	private String _dd;

	/**
	 * Only the factories call this, so every instance starts from these blanks before its fields
	 * are filled in parse order.
	 */
	private TrackData(Status status, String track) {
		_status = status;

		_track = track;

		_formatCode = ' ';
		_pan = "";
		_countryCode = "";
		_name = "";
		_surname = "";
		_firstName = "";
		// Placeholder kept when the expiry field is absent or parsing stops before it.
		_expiryDate = new GregorianCalendar(0, 0, 0);
		_serviceCode = "";
		_pvv = "";
		_dd = "";
	}

	/**
	 * Creates an instance of TrackData and parses track data.
	 * 
	 * @param track
	 *            IATA track data
	 * @return an instance of TrackData object
	 */
	public static TrackData parseIATATrack(String track) {
		// Preset to FormatError so that a null or badly sized track is returned with that status
		// and no further checks.
		TrackData isoTrack = new TrackData(Status.FormatError, track);

		if (track != null && track.length() >= MIN_IATA_TRACK_LENGTH
				&& track.length() <= MAX_IATA_TRACK_LENGTH) {

			// SS: check, whether it's really IATA track
			int curPosition = SS_POSITION;
			if (track.charAt(curPosition) != SS_IATA_CHAR) {
				isoTrack = updateStatus(isoTrack, Status.FormatError_SS);
			} else {
				curPosition++;

				// FC: 'B' for bank cards
				isoTrack._formatCode = charOrBlank(track, curPosition);
				// The equality test alone decides this, so only 'B' passes.
				if (!isUpperCaseLetter(isoTrack._formatCode)
						|| isoTrack._formatCode != FORMAT_CODE_BANK) {
					isoTrack = updateStatus(isoTrack, Status.FormatError_FC);
				} else {
					curPosition++;

					// PAN
					int panEndPosition = track.indexOf(FS_IATA_CHAR,
							curPosition);
					if (panEndPosition == -1) {
						isoTrack = updateStatus(isoTrack, Status.FormatError_PAN);
					} else {
						// The PAN runs from after the format code up to the next '^' and must be 2
						// to 19 digits that pass the check digit test.
						isoTrack._pan = track.substring(curPosition,
								panEndPosition);
						if (!areAllDigits(isoTrack._pan)
								|| isoTrack._pan.length() < MIN_PAN_LENGTH
								|| isoTrack._pan.length() > MAX_PAN_LENGTH) {
							isoTrack = updateStatus(isoTrack,
									Status.FormatError_PAN);
						} else {
							// moving to FS
							if (!testCheckDigit(isoTrack._pan)) {
								isoTrack = updateStatus(isoTrack,
										Status.FormatError_PAN);
							} else {
							// Moves the cursor past the PAN and its '^' separator.
							curPosition += isoTrack._pan.length() + 1;

							// CC and FS
							if (isoTrack._pan.length() >= 2
									&& (isoTrack._pan.charAt(0) == '5' && isoTrack._pan
											.charAt(1) == '9')) {
								// A PAN starting with '59' is followed by a three-char country
								// code. If the track ends before those three chars, the code is
								// empty and the cursor does not move.
								isoTrack._countryCode = fieldOrEmpty(track,
										curPosition, CC_LENGTH);
								curPosition += isoTrack._countryCode.length();
							} else {
								isoTrack._countryCode = "";
							}
							
							// Name
							int nameEndPosition = track.indexOf(
									FS_IATA_CHAR, curPosition);
							if (nameEndPosition == -1) {
								isoTrack = updateStatus(isoTrack,
										Status.FormatError_NAME);
							} else {
								// The name runs up to the next '^' and must be 2 to 29 chars long.
								isoTrack._name = track.substring(curPosition,
										nameEndPosition);
								if (isoTrack._name.length() < MIN_NAME_LENGTH
										|| isoTrack._name.length() > MAX_NAME_LENGTH) {
									isoTrack = updateStatus(isoTrack,
											Status.FormatError_NAME);
								} else {
									// The exact name ' /' is accepted as a name with both parts
									// empty.
									if (isoTrack._name.length() == 2
											&& isoTrack._name.charAt(0) == ' '
											&& isoTrack._name.charAt(1) == SUS_CHAR) {
										isoTrack._surname = "";
										isoTrack._firstName = "";
									} else {
										// Otherwise the first '/' splits the name, so 'DOE/JOHN'
										// gives surname 'DOE' and first name 'JOHN'. A name with
										// no '/' fails.
										int surnameSep = isoTrack._name
												.indexOf(SUS_CHAR);
										if (surnameSep == -1) {
											isoTrack = updateStatus(isoTrack,
													Status.FormatError_NAME);
											return isoTrack;
										}
										isoTrack._surname = isoTrack._name
												.substring(0, surnameSep);
										isoTrack._firstName = isoTrack._name
												.substring(surnameSep + 1);
									}
									
									// Moves the cursor past the name and the '^' that ends it.
									curPosition += isoTrack._name.length() + 1;

									// A '^' here marks the expiry field as absent and is skipped;
									// otherwise four YYMM digits are read. Past the track's end
									// charOrBlank gives a blank, fieldOrEmpty gives "", and the
									// empty field fails as FormatError_ED.
									if (charOrBlank(track, curPosition) != FS_IATA_CHAR) {
										String dt = fieldOrEmpty(track,
												curPosition, ED_LENGTH);
										if (!areAllDigits(dt)) {
											isoTrack = updateStatus(isoTrack,
													Status.FormatError_ED);
											return isoTrack;
										} else {
											int year = Integer.parseInt(dt
													.substring(0, 2));
											int month = Integer.parseInt(dt
													.substring(2, 4));
											// After the digit check the year is 00 to 99, so only
											// the month range 1 to 12 can reject a date here.
											if (month < 1 || month > 12
													|| year < 0) {
												isoTrack = updateStatus(
														isoTrack,
														Status.FormatError_ED);
												return isoTrack;

											} else {
												// Calendar months are zero-based and the calendar is
												// lenient, so month index MM with day 0 rolls back
												// to the last day of month MM in year 2000+YY.
												isoTrack._expiryDate = new GregorianCalendar(
														START_YEAR + year,
														month, 0);
											}
										}
										curPosition += ED_LENGTH;
									} else {
										curPosition++;
									}

									// SD
									if (charOrBlank(track, curPosition) != FS_IATA_CHAR) {
										isoTrack._serviceCode = fieldOrEmpty(
												track, curPosition, SD_LENGTH);
										if (!areAllDigits(isoTrack._serviceCode)) {
											isoTrack = updateStatus(isoTrack,
													Status.FormatError_SD);
											return isoTrack;
										}
										curPosition += SD_LENGTH;
									} else {
										isoTrack._serviceCode = "";
										curPosition++;
									}

									// PVV
									if (curPosition + PVV_LENGTH >= track.length()) {
										isoTrack = updateStatus(isoTrack,
												Status.FormatError_PVV);
									} else {
										isoTrack._pvv = track.substring(
												curPosition, curPosition
														+ PVV_LENGTH);
										curPosition += PVV_LENGTH;

										// DD
										if (curPosition + 1 + LRC_LENGTH < track
												.length()) {
											// Discretionary data is everything between the PVV and
											// the last char. In both branches the cursor ends on
											// the track's last char.
											isoTrack._dd = track.substring(
													curPosition, track.length()
															- LRC_LENGTH - 1);
											curPosition += isoTrack._dd
													.length();
										} else {
											isoTrack._dd = "";
										}

										// The track is Valid only if that last char is '?'.
										if (track.charAt(curPosition) != ES_CHAR) {
											isoTrack = updateStatus(isoTrack,
													Status.FormatError_ES);
											// TODO: maybe throw exception
										} else {
											// TODO: process LRC

											isoTrack = updateStatus(isoTrack,
													Status.Valid);
										}
									}
								}
							}
							}
						}
					}
				}
			}
		}

		return isoTrack;
	}

	/**
	 * Creates an instance of TrackData and parses track data.
	 * 
	 * @param track
	 *            ABA track data
	 * @return an instance of TrackData object
	 */
	public static TrackData parseABATrack(String track) {
		// Follows the same walk as parseIATATrack, but with ';' as start, '=' as separator, and no
		// format code or name field.
		TrackData isoTrack = new TrackData(Status.FormatError, track);

		if (track != null && track.length() >= MIN_ABA_TRACK_LENGTH
				&& track.length() <= MAX_ABA_TRACK_LENGTH) {

			// SS
			int curPosition = SS_POSITION;
			if (track.charAt(curPosition) != SS_ABA_CHAR) {
				isoTrack = updateStatus(isoTrack, Status.FormatError_SS);
			} else {
				curPosition++;

				// PAN
				int panEndPosition = track.indexOf(FS_ABA_CHAR, curPosition);
				if (panEndPosition == -1) {
					isoTrack = updateStatus(isoTrack, Status.FormatError_PAN);
				} else {
					isoTrack._pan = track.substring(curPosition, panEndPosition);
					if (!areAllDigits(isoTrack._pan)
							|| isoTrack._pan.length() < MIN_PAN_LENGTH
							|| isoTrack._pan.length() > MAX_PAN_LENGTH) {
						isoTrack = updateStatus(isoTrack,
								Status.FormatError_PAN);
					} else {
						// moving to FS
						if (!testCheckDigit(isoTrack._pan)) {
							isoTrack = updateStatus(isoTrack,
									Status.FormatError_PAN);
						} else {
							// Moves the cursor past the PAN and its '=' separator.
							curPosition += isoTrack._pan.length() + 1;
							
							// CC and FS
							if (isoTrack._pan.length() >= 2
									&& (isoTrack._pan.charAt(0) == '5' && isoTrack._pan
											.charAt(1) == '9')) {
								isoTrack._countryCode = fieldOrEmpty(track,
										curPosition, CC_LENGTH);
								curPosition += isoTrack._countryCode.length();
							} else {
								isoTrack._countryCode = "";
							}
							
							// skip name - for ABA track, it is missing
							if (charOrBlank(track, curPosition) != FS_ABA_CHAR) {
								// The expiry date follows the PAN and any country code directly. A
								// '=' here marks it absent, and a cut or non-digit field fails as
								// FormatError_ED.
								String dt = fieldOrEmpty(track, curPosition,
										ED_LENGTH);
								if (!areAllDigits(dt)) {
									isoTrack = updateStatus(isoTrack,
											Status.FormatError_ED);
									return isoTrack;
								} else {
									int year = Integer.parseInt(dt.substring(0,
											2));
									int month = Integer.parseInt(dt.substring(2,
											4));
									if (month < 1 || month > 12 || year < 0) {
										isoTrack = updateStatus(isoTrack,
												Status.FormatError_ED);
										return isoTrack;

									} else {
										isoTrack._expiryDate = new GregorianCalendar(
												START_YEAR + year, month, 0);
									}
								}
								curPosition += ED_LENGTH;
							} else {
								curPosition++;
							}

							// SD
							if (charOrBlank(track, curPosition) != FS_ABA_CHAR) {
								isoTrack._serviceCode = fieldOrEmpty(track,
										curPosition, SD_LENGTH);
								if (!areAllDigits(isoTrack._serviceCode)) {
									isoTrack = updateStatus(isoTrack,
											Status.FormatError_SD);
									return isoTrack;
								}
								// This equals SD_LENGTH, because a cut field comes back empty and
								// has already failed the digit check.
								curPosition += isoTrack._serviceCode.length();
							} else {
								isoTrack._serviceCode = "";
								curPosition++;
							}

							// PVV
							if (curPosition + PVV_LENGTH >= track.length()) {
								isoTrack = updateStatus(isoTrack,
										Status.FormatError_PVV);
							} else {
								isoTrack._pvv = track.substring(curPosition,
										curPosition + PVV_LENGTH);
								curPosition += isoTrack._pvv.length();

								// DD
								if (curPosition + 1 + LRC_LENGTH < track
										.length()) {
									// Takes everything up to the last char, leaving the cursor on
									// it for the '?' check.
									isoTrack._dd = track.substring(curPosition,
											track.length() - LRC_LENGTH - 1);
									curPosition += isoTrack._dd.length();
								} else {
									isoTrack._dd = "";
								}

								if (track.charAt(curPosition) != ES_CHAR) {
									isoTrack = updateStatus(isoTrack,
											Status.FormatError_ES);
								} else {
									isoTrack = updateStatus(isoTrack,
											Status.Valid);
								}
							}
						}
					}
				}
			}
		}

		return isoTrack;
	}

	/**
	 * Sets the status in place and returns the same instance, so call sites can reassign it.
	 */
	private static TrackData updateStatus(TrackData track, Status status) {
		track._status = status;
		return track;
	}

	/**
	 * Gives the value of a digit char, so '7' gives 7.
	 */
	private static int charToInt(char c) {
		return c - '0';
	}

	/**
	 * Luhn check: the last digit must equal the amount that brings the weighted sum of the other
	 * digits up to a multiple of ten. It walks right to left from the second-to-last digit,
	 * doubling every other digit starting with the first one visited and adding the two digits of
	 * each product. For '79927398713' the body sums to 67, and 70 minus 67 gives 3, which matches
	 * the last digit. Strings shorter than two chars return false.
	 */
	private static boolean testCheckDigit(String pan) {
		boolean res = false;

		if (pan.length() >= 2) {
			int realCheckDigit = charToInt(pan.charAt(pan.length() - 1));

			int checkDigit = 0;
			int val = 0;
			for (int i = pan.length() - 2, j = 1; i >= 0; i--, j++) {
				val = charToInt(pan.charAt(i));
				// Odd j marks the positions that are doubled; for example 9 doubles to 18, which
				// adds 1 + 8 = 9.
				if (j % 2 == 1) {
					val *= 2;
					checkDigit += val / 10 + val % 10;
				} else {
					checkDigit += val;
				}
			}

			if (checkDigit % 10 == 0) {
				checkDigit = 0;
			} else {
				// Distance up to the next multiple of ten, so a sum of 67 gives 70 - 67 = 3.
				checkDigit = (int) (Math.ceil((double) checkDigit / 10.0) * 10.0 - checkDigit);
			}

			res = (checkDigit == realCheckDigit);
		}

		return res;
	}

	/**
	 * The char at index, or a blank when the track ends before it, so a cut track fails the
	 * field's check.
	 */
	private static char charOrBlank(String track, int index) {
		return index < track.length() ? track.charAt(index) : ' ';
	}

	/**
	 * The field of the given length at begin, or empty when the track ends before its end, so a
	 * cut track fails the field's check.
	 */
	private static String fieldOrEmpty(String track, int begin, int length) {
		return begin + length <= track.length() ? track.substring(begin,
				begin + length) : "";
	}

	/**
	 * Inclusive range test on char codes.
	 */
	private static boolean isInRange(char c, char begin, char end) {
		return (c >= begin && c <= end);
	}

	private static boolean isUpperCaseLetter(char c) {
		return isInRange(c, 'A', 'Z');
	}

	/**
	 * Null or empty data counts as not all digits, so an empty field from fieldOrEmpty fails its
	 * check.
	 */
	private static boolean areAllDigits(String data) {
		if (data == null || data.length() == 0)
			return false;

		for (int i = 0; i < data.length(); i++) {
			if (!Character.isDigit(data.charAt(i))) {
				return false;
			}
		}

		return true;
	}
}
