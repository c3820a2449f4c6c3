/*
 * Streams XML from a TextParser and reports each construct to handler.handle as an integer event
 * code, with its text left in tokenBuf, or in contentBuf or valueBuf for long text. parse reads
 * through peek, consume and readChar, which share buffer and pos, and tells text and entities
 * apart from the constructs that follow '<'. The handler's reply controls raw capture: 1 starts
 * copying every consumed character into textBuf, and 2 stops it. parse has no normal exit; it ends
 * by an exception such as EOFException when the input is used up.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class XmlParser {
	//{{XML parser state & methods
	public TextParser input;
	public ResourceSource source;
	public IntReader handler;

	/**
	 * A token holds at most MIN_TOKEN_SIZE (1023) characters. Text and CDATA spill over in
	 * 1023-character chunks into contentBuf or valueBuf, while names, attribute values, comments
	 * and other tokens drop the rest and set tokenOverflow.
	 */
	private static final int TEXT_BUFFER_SIZE = (1<< 10);
	private static final int INITIAL_BUFFER_SIZE = 2*TEXT_BUFFER_SIZE;
	private static final int MIN_TOKEN_SIZE = TEXT_BUFFER_SIZE - 1;
	/**
	 * A tag name longer than 128 characters is cut when it is restored for a self-closing tag's
	 * end event.
	 */
	private static final int NAME_BUFFER_SIZE = 1<< 7;

	//buffered input characters:
	public char[] buffer;
	public int bufferLength;
	public int pos;

	//accumulated text:
	public char[] contentBuf;
	public char[] textBuf;
	public int textLength;
	public char[] valueBuf;

	//characters of the entity reference being read:
	public char[] entityBuf;
	public int entityLen;

	//tag name saved while the attributes are read:
	public char[] nameBuf;

	//accumulation buffer for whatever is being read at that moment:
	public char[] tokenBuf;
	public int tokenLength;
	public boolean tokenOverflow;

	//has a non-whitespace character been read since the last reset?:
	public boolean sawNonSpace;

	public XmlParser(ResourceSource src) {
		source= src;
		buffer= new char[INITIAL_BUFFER_SIZE];
		tokenBuf= new char[TEXT_BUFFER_SIZE];
		nameBuf= new char[NAME_BUFFER_SIZE];
		entityBuf= new char[16];
	} //XmlParser

	public final boolean isWhitespace(char ch) {
		if (ch != ' ' && ch != '\r' && ch != '\n' && ch != '\t') {
			return false;
		}
		return true;
	} //isWhitespace

	public final boolean isNameChar(char ch) {
		if (!Character.isDigit(ch) && !Character.isLowerCase(ch)
			&& !Character.isUpperCase(ch) && ch != ':' && ch != '.'
			&& ch != '_' && ch != '-') {
			return false;
		}
		return true;
	} //isNameChar

	public final boolean isNameStart(char ch) {
		if (!Character.isLowerCase(ch) && !Character.isUpperCase(ch)
			&& ch != ':' && ch != '_') {
			return false;
		}
		return true;
	} //isNameStart

	public final char peek() throws IOException {
		// The buffer is refilled only once every buffered character is used; a read that returns 0
		// throws EOFException out of parse.
		if (pos >= bufferLength) {
			bufferLength= input.read(buffer);
			if (bufferLength == 0) {
				throw new EOFException();
			}
			pos= 0;
		}
		return buffer[pos];
	} //peek

	public final void consume() {
		// While capture is on, every consumed character is also copied to textBuf, which grows by
		// 1024 characters at a time.
		if (textBuf != null) {
			if (textLength >= textBuf.length) {
				char[] newBuf= new char[textBuf.length + TEXT_BUFFER_SIZE];
				System.arraycopy(textBuf, 0, newBuf, 0, textBuf.length);
				textBuf= newBuf;
			}
			textBuf[textLength++]= buffer[pos];
		}
		pos++;
	} //consume

	public final char readChar() throws IOException {
		char ch= peek();
		consume();
		return ch;
	} //readChar

	public final void expectChar(char ch) throws IOException {
		if (readChar() != ch) {
			// A mismatch throws UnsupportedEncodingException, an IOException, which aborts parse.
			throw new UnsupportedEncodingException();
		}
	} //expectChar

	public final void expectString(String str) throws IOException {
		int len= str.length();
		for (int idx= 0; idx < len; ++idx) {
			expectChar(str.charAt(idx));
		}
	} //expectString

	public final void resetText() {
		textBuf= null;
		textLength= 0;
	} //resetText

	public final void startCapture(int captureFlags) throws IOException {
		int signal;
		// Sends the event to the handler. Reply 1 starts a fresh textBuf, 2 drops it, and any
		// other reply leaves capture as it was.
		if ((signal= handler.handle(captureFlags)) != 1) {
			if (signal == 2) {
				resetText();
			}
		} else {
			textBuf= new char[TEXT_BUFFER_SIZE];
			textLength= 0;
		}
	} //startCapture

	public final void skipWhitespace() throws IOException {
		while (isWhitespace(peek())) {
			consume();
		}
	} //skipWhitespace

	public final void resetToken() {
		tokenLength= 0;
		tokenOverflow= false;
	} //resetToken

	public final void appendToken(char ch) {
		// The character that finds the token full is not stored; appendValue and appendContent
		// store it again after flushing.
		if (tokenLength < MIN_TOKEN_SIZE) {
			tokenBuf[tokenLength++]= ch;
			return;
		}
		tokenOverflow= true;
	} //appendToken

	public final void resetValue() {
		valueBuf= null;
		resetToken();
	} //resetValue

	public final char[] appendTokenTo(char[] prev) {
		int prevLen= 0;
		if (prev != null) {
			prevLen= prev.length;
		}
		char[] buf= new char[tokenLength + prevLen];
		if (prev != null) {
			System.arraycopy(prev, 0, buf, 0, prevLen);
		}
		System.arraycopy(tokenBuf, 0, buf, prevLen, tokenLength);
		return buf;
	} //appendTokenTo

	public final void appendValue(char ch) {
		appendToken(ch);
		// When the 1024th character arrives it sets tokenOverflow, the 1023 held characters move
		// to valueBuf, and the new token starts with that character, so none are lost.
		if (tokenOverflow) {
			valueBuf= appendTokenTo(valueBuf);
			resetToken();
			appendToken(ch);
		}
	} //appendValue

	public final void resetContent() {
		contentBuf= null;
		sawNonSpace= false;
		resetToken();
	} //resetContent

	public final void appendContent(char ch) {
		appendToken(ch);
		if (tokenOverflow) {
			contentBuf= appendTokenTo(contentBuf);
			resetToken();
			appendToken(ch);
		}
		// Records whether any non-whitespace was seen; this decides between event 7 and event 8
		// when the text is flushed.
		if (!sawNonSpace && !isWhitespace(ch)) {
			sawNonSpace= true;
		}
	} //appendContent

	/**
	 * Leaves the expansion in entityBuf from 0 to entityLen. A '&' followed by whitespace stays
	 * literal, together with that whitespace character.
	 */
	public final void readEntity() throws IOException {
		entityBuf[0]= '&';
		entityLen= 1;
		char ch= readChar();

		//handle a bare ampersand:
		if (isWhitespace(ch)) {
			entityBuf[1]= ch;
			entityLen= 2;
			return;
		}

		//parse a numeric reference:
		if (ch == '#') {
			// Digits are read up to ';' or whitespace. An 'x' anywhere switches to hex, and
			// decimal digits are not checked.
			boolean isHex= false;
			int value= 0;
			char chr;
			while ((chr= readChar()) != ';' && !isWhitespace(chr)) {
				if (chr == 'x') {
					isHex= true;
					continue;
				}
				if (isHex) {
					if (chr >= '0' && chr <= '9') {
						value= (value << 4) + (chr - '0');
					} else if (chr >= 'a' && chr <= 'f') {
						value= (value << 4) + (chr - 'a') + 10;
					} else if (chr >= 'A' && chr <= 'F') {
						value= (value << 4) + (chr - 'A') + 10;
					}
				} else {
					value= value*10 + (chr - '0');
				}
			}
			// For 0x1F600, subtracting 0x10000 gives 0xF600. The low half is 0xDC00 + 0x200 =
			// 0xDE00 at index 1, and the high half is 0xD800 + 0x3D = 0xD83D at index 0.
			if (value > 0xFFFF) {
				//a surrogate pair for a code point above the basic plane:
				value-= 0x10000;
				entityBuf[entityLen++]= (char) (0xDC00 + (value & 0x3FF));
				value= 0xD800 + (value >> 10);
			}
			entityBuf[0]= (char) value;
			return;
		}

		//parse a named reference:
		while (entityLen < 8) {
			entityBuf[entityLen++]= ch;
			if ((ch= peek()) != ';' && !isWhitespace(ch)) {
				if (((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z'))
					&& (ch < '0' || ch > '9')) {
					//malformed
					break;
				}
				consume();
			} else {
				consume();
				//lookup
				StringTable mappings= source.getResource(0);
				String name= new String(entityBuf, 0, entityLen);
				int match;
				if ((match= mappings.indexOf(name)) < 0) {
					match= mappings.indexOf(name.toLowerCase());
				}
				if (match >= 0) {
					entityBuf[0]= (char) mappings.entryAt(match).value;
					entityLen= 1;
					return;
				}
				//no match
				entityBuf[entityLen++]= ch;
				break;
			}
		}
	} //readEntity

	public final void readAttributeValue() throws IOException {
		resetToken();
		skipWhitespace();
		char ch;
		// Unquoted values run to '>' or whitespace, which is left unread; quoted values run to the
		// matching quote, which is consumed. Entities are expanded in both.
		if ((ch= readChar()) != '"' && ch != '\'') {
			for (;;) {
				if (ch == '&') {
					readEntity();
					for (int idx= 0; idx < entityLen; ++idx) {
						appendToken(entityBuf[idx]);
					}
				} else {
					appendToken(ch);
				}
				if ((ch= peek()) == '>' || isWhitespace(ch)) {
					break;
				}
				consume();
			}
			return;
		}
		char chr;
		while ((chr= readChar()) != ch) {
			if (chr == '&') {
				readEntity();
				for (int idx= 0; idx < entityLen; ++idx) {
					appendToken(entityBuf[idx]);
				}
				continue;
			}
			appendToken(chr);
		}
	} //readAttributeValue

	public final void readName() throws IOException {
		resetToken();
		skipWhitespace();
		// The first character is taken without checking isNameStart, and reading stops before the
		// first character that is not a name character.
		char ch= readChar();
		for (;;) {
			appendToken(ch);
			if (!isNameChar(ch= peek())) {
				break;
			}
			consume();
		}
	} //readName

	public final String tokenString() {
		return new String(tokenBuf, 0, tokenLength);
	} //tokenString

	public final String contentString() {
		// Precondition: contentBuf is not null.
		return new String(contentBuf, 0, contentBuf.length);
	} //contentString

	public final String takeContent() {
		String content= null;
		// Flushes the token tail into contentBuf first, and returns null when no text was
		// collected.
		if (tokenLength > 0 || contentBuf != null) {
			//if token overflow has already occurred, we need to flush out the last portion:
			contentBuf= appendTokenTo(contentBuf);

			content= contentString();
		}
		return content;
	} //takeContent

	public final void parse(TextParser rdr, IntReader mcn, boolean includeText) throws IOException {
		input= rdr;
		handler= mcn;
		resetText();
		bufferLength= pos= 0;

		resetValue();
		resetContent();

		loop: for (;;) {
			char ch;
			if ((ch= readChar()) != '<') {
				if (ch == '&') {
					readEntity();
					for (int idx= 0; idx < entityLen; ++idx) {
						appendContent(entityBuf[idx]);
					}
				} else {
					appendContent(ch);
				}
				continue;
			}
			// Text collected before a '<' is flushed as one event before the markup is handled.
			if (tokenLength > 0 || contentBuf != null) {
				contentBuf= appendTokenTo(contentBuf);
				//7: text content, 8: whitespace-only content
				startCapture(sawNonSpace ? 7 : 8);
				resetContent();
			}

			char chr;
			if ((chr= peek()) == '/') {
				consume();
				readName();
				skipWhitespace();
				expectChar('>');
				startCapture(0); //end element
				resetToken();
				continue;
			}
			if (chr == '!') {
				consume();
				char ini;
				if ((ini= readChar()) == '-') {
					expectChar('-');
					resetToken();
					// A single '-' inside the comment is kept together with the character after
					// it; "--" ends the comment and must be followed by '>'.
					for (;;) {
						char fin;
						if ((fin= readChar()) == '-') {
							if ((fin= readChar()) == '-') {
								break;
							}
							appendToken('-');
						}

						appendToken(fin);
					}
					expectChar('>');
					startCapture(1); //comment
					resetToken();
					continue;
				}
				if (ini == '[') {
					expectString("CDATA[");
					resetValue();
					// "]]>" ends the section, and extra ']' characters before it are kept, so
					// "]]]>" yields one ']' and "]]x" is kept whole.
					for (;;) {
						char chrs;
						if ((chrs= readChar()) == ']') {
							if ((chrs= readChar()) == ']') {
								while ((chrs= readChar()) == ']') {
									appendValue(']');
								}
								if (chrs == '>') {
									break;
								}
								appendValue(']');
							}
							appendValue(']');
						}
						appendValue(chrs);
					}
					// Flushes the last chunk so valueBuf holds the whole section when event 2
					// fires.
					valueBuf= appendTokenTo(valueBuf);
					startCapture(2); //CDATA section
					resetValue();
					continue;
				}
				if (ini == 'D') {
					expectString("OCTYPE");
					skipWhitespace();
					resetToken();
					// The DOCTYPE body runs to the first '>'.
					for (;;) {
						char chrssf;
						if ((chrssf= readChar()) == '>') {
							break;
						}
						appendToken(chrssf);
					}
					startCapture(12); //doctype
					resetToken();
					continue;
				}
				//unrecognized '!'-block
				continue;
			}
			if (chr == '?') {
				consume();
				resetToken();
				char third= readChar();
				// Only a case-insensitive "xml" followed by a non-name character opens a
				// declaration. Anything else, such as "xml-stylesheet", falls through to the
				// processing-instruction loop with the characters already read kept in the token.
				if (third == 'X' || third == 'x') {
					appendToken(third);
					if ((third= readChar()) == 'M' || third == 'm') {
						appendToken(third);
						if ((third= readChar()) == 'L'
							|| third == 'l') {
							appendToken(third);
							third= readChar();
							if (!isNameChar(third)) {
								startCapture(3); //XML declaration
								// Declaration attributes are reported as 4 and 5 pairs until "?>",
								// which resumes the outer loop.
								while (true) {
									skipWhitespace();
									if ((third= peek()) == '?') {
										consume();
										expectChar('>');
										resetToken();
										continue loop;
									}
									readName();
									startCapture(4); //declaration attribute name
									skipWhitespace();
									expectChar('=');
									readAttributeValue();
									startCapture(5); //declaration attribute value
								}
							}
						}
					}
				}
				//pick off the PI contents:
				for (;;) {
					// A '?' not followed by '>' is kept, and the loop goes on with the character
					// after it.
					if (third == '?') {
						//a '?' might be a trailing '?>' token, so skip it for now:
						if ((third= readChar()) == '>') {
							break;
						}
						appendToken('?');
						continue;
					}
					appendToken(third);
					third= readChar();
				}
				startCapture(11); //processing instruction
				resetToken();
				continue;
			}
			// Any other character after '<' is left unread, so the '<' is dropped and that
			// character starts new text.
			if (isNameStart(chr)) {
				readName();
				// readAttributeValue reuses tokenBuf, so the tag name is saved in nameBuf for the
				// end event of a self-closing tag.
				int minLen= Math.min(NAME_BUFFER_SIZE, tokenLength);
				System.arraycopy(tokenBuf, 0, nameBuf, 0, minLen);
				startCapture(6); //start element
				for (;;) {
					skipWhitespace();
					if ((chr= peek()) == '/') {
						consume();
						expectChar('>');

						//restore the tag name and emit an end element event:
						System.arraycopy(nameBuf, 0, tokenBuf, 0, minLen);
						// A self-closing tag therefore gives event 6 followed by event 0 with the
						// same name.
						tokenLength= minLen;
						startCapture(0);
						break;
					} else if (chr == '>') {
						consume();
						break;
					}
					readName();
					startCapture(9); //attribute name
					skipWhitespace();
					expectChar('=');
					readAttributeValue();
					startCapture(10); //attribute value
				}
				resetToken();
			}
		}
	} //parse
	//}}
} //XmlParser
