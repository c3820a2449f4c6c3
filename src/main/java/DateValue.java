import java.util.Calendar;
import java.util.Date;

/**
 * XML-RPC dateTime.iso8601 element, written and read as yyyyMMddTHH:mm:ss.
 */
public final class DateValue extends Element {
	/** The date held. */
	public Date value;

	public DateValue(ResourceSource res, Date value) {
		super(res);
		this.value = value;
	}

	/** Reads the date from its text; only the digits count. */
	public DateValue(ResourceSource res, String text) {
		super(res);
		StringBuffer digits = new StringBuffer(14);
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch >= '0' && ch <= '9') {
				digits.append(ch);
			}
		}
		String d = digits.toString();
		// The fields are set in the default time zone of the device.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, Integer.parseInt(d.substring(0, 4)));
		// Calendar months count from 0, so the digits 01 become month 0.
		calendar.set(Calendar.MONTH, Integer.parseInt(d.substring(4, 6)) - 1);
		calendar.set(Calendar.DATE, Integer.parseInt(d.substring(6, 8)));
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(d.substring(8, 10)));
		calendar.set(Calendar.MINUTE, Integer.parseInt(d.substring(10, 12)));
		calendar.set(Calendar.SECOND, Integer.parseInt(d.substring(12, 14)));
		// Without this, the milliseconds of the current time would stay, and two readings of one
		// text would give unequal Dates.
		calendar.set(Calendar.MILLISECOND, 0);
		value = calendar.getTime();
	}

	public final int getType() {
		return 4;
	}

	public final int getTagIndex() {
		return 6;
	}

	public final void writeContent(XmlWriter writer) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(value);
		// 17 characters: 8 date digits, the 'T', and 8 for HH:mm:ss.
		StringBuffer text = new StringBuffer(17);
		appendNumber(text, calendar.get(Calendar.YEAR), 4);
		// The +1 undoes the 0-based month.
		appendNumber(text, calendar.get(Calendar.MONTH) + 1, 2);
		appendNumber(text, calendar.get(Calendar.DATE), 2);
		text.append('T');
		appendNumber(text, calendar.get(Calendar.HOUR_OF_DAY), 2);
		text.append(':');
		appendNumber(text, calendar.get(Calendar.MINUTE), 2);
		text.append(':');
		appendNumber(text, calendar.get(Calendar.SECOND), 2);
		writer.appendText(text.toString());
	}

	/** Appends the number with leading zeros up to the given width. */
	private static void appendNumber(StringBuffer text, int number, int width) {
		String digits = Integer.toString(number);
		// A number already as wide as width or wider is written in full: 5 at width 2 gives 05,
		// and 123 gives 123.
		for (int i = digits.length(); i < width; i++) {
			text.append('0');
		}
		text.append(digits);
	}
}
