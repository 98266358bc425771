/*
 * Builds and walks a tree of tag-length-value records: parse turns bytes into a tagless root whose
 * children are the top-level records, recursing into any tag that TlvTag marks as constructed, and
 * encode writes a node back out as tag, length and content. A node holds either its own value, as
 * bytes or as text, or a list of children; isConstructed here reports the first case, and
 * contentLength, encode, getText, dump and findAll all branch on it. Lookups through find,
 * findNode, findBytes and matchesAny all end in findAll.
 */
package com.torbetix.tlv;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;

public class TlvNode {

	public String label = "";
	/**
	 * Kept in insertion order, which is also the order encode writes them and findAll searches
	 * them.
	 */
	public ArrayDeque<TlvNode> children = new ArrayDeque<TlvNode>();
	private TlvTag tag;
	private byte[] data;
	private String dataText;
	
	
	public TlvNode() {
		
	}
	
	public TlvNode(int tagNumber) {
		this.tag = new TlvTag(tagNumber);
	}		
	
	public TlvNode(int tagNumber, String newText) {
		this.tag = new TlvTag(tagNumber);
		this.dataText = newText;
	}		
	
	/**
	 * Copies the array, so later changes to newData do not reach the node.
	 */
	public TlvNode(int tagNumber, byte[] newData) {
		this.data = new byte[newData.length];
		this.tag = new TlvTag(tagNumber);
		System.arraycopy(newData, 0, this.data, 0, newData.length);
	}		
	
	public TlvNode(TlvTag tag, byte[] newData) {
		this.data = new byte[newData.length];
		this.tag = tag;
		System.arraycopy(newData, 0, this.data, 0, newData.length);
	}		
	
	/**
	 * Consumes the whole deque and returns a tagless node holding each top-level record as a
	 * child. For 6F 03 84 01 AA, tag 6F is constructed with length 3, so 84 01 AA are moved into a
	 * sub-deque and parsed into a 6F child holding an 84 leaf with value AA.
	 */
	public static TlvNode parse(ArrayDeque<Byte> buffer) {
		TlvNode node = new TlvNode();
        while(buffer.size() > 0) {
            TlvTag tag = TlvNode.readTag(buffer);

            int length = TlvNode.readLength(buffer);

			if (tag.isConstructed()) {
				if (length > buffer.size()) {
					System.out.println("Parser error - not enough bytes");
				}
				
				// A declared length past the end is cut to what remains, so short input still
				// yields a node rather than failing.
				int available = Math.min(length, buffer.size());
				ArrayDeque<Byte> subBuffer = new ArrayDeque<Byte>();
				for (int x = 0; x < available; ++x) {
					subBuffer.add(buffer.pop());
				}
				
				node.addChild(tag, TlvNode.parse(subBuffer));
			} else {
	            int available = Math.min(length, buffer.size());
	            byte[] value = new byte[available];
	            // The value holds no more than the bytes that remain
	            for (int i = 0; i < available; i++) {
	                if (buffer != null && buffer.size() > 0) {
	                    value[i] = buffer.pop();
					}
	            }
				node.addChild(tag, value);
			} 
        }
        return node;
	}
	
	public static TlvNode parse(byte[] byteData) {
		Byte[] buffer = new Byte[byteData.length];
		for (int x = 0; x < byteData.length; ++x) {
			buffer[x] = byteData[x];
		}
		return TlvNode.parse(buffer);
	}
	
	public static TlvNode parse(Byte[] byteData) {
		
		ArrayDeque<Byte> buffer = new ArrayDeque<Byte>();
		for (int x = 0; x < byteData.length; ++x) {
			buffer.addLast(byteData[x]);
		}
		
		return TlvNode.parse(buffer);
		
	}
	
	/**
	 * Returns null when root is null or the path finds nothing; for a byte-valued node the result
	 * is the node's own array, so writes to it change the node.
	 */
	public static byte[] findBytes(TlvNode root, Integer... tagNumbers) {
		byte[] result = null;
			
		if (root != null) {
			TlvNode node = root.find(tagNumbers);
			
			if (node != null) {
				result = node.getData();
			}
		}
		
		return result;
	}
	
	public static TlvNode findNode(TlvNode root, Integer... tagNumbers) {
		TlvNode result = null;
			
		if (root != null) {
			result = root.find(tagNumbers);
			if (result != null) {
				return result;
			}
		}
		
		return null;
	}
	
	/**
	 * Reads one byte and, if its low five bits are all set, keeps reading while each new byte has
	 * bit 8 set, so 9F 02 gives a two-byte tag and DF A1 01 a three-byte one; running out of input
	 * ends the tag early.
	 */
	private static TlvTag readTag(ArrayDeque<Byte> buffer) {
		TlvTag result = null; 
        if (buffer.size() < 1) {
            return null;
        }
        byte tagBytes1 = buffer.pop();
		
		ArrayDeque<Byte> tbuffer = new ArrayDeque<Byte>();
		tbuffer.push(tagBytes1);
		
        // Check if tag is multi-byte.
        if ((tagBytes1 & 0x1F) == 0x1F) {
            // Keep reading tag bytes while bit 8 of the last one is set.
            byte tagBytesN;
            do {
                if (buffer.size() <= 0) {
                    break;
                }
                tagBytesN = buffer.pop();
				tbuffer.addLast(tagBytesN);
            } while ((tagBytesN & 0x80) == 0x80);
	        result = new TlvTag((Byte[]) tbuffer.toArray(new Byte[0]));
		} else {
			result = new TlvTag((Byte[]) tbuffer.toArray(new Byte[0]));
		}

		return result;
    }

    /**
     * A first byte below 0x80 is the length itself; otherwise its low seven bits count the
     * big-endian length bytes that follow, so 82 01 2C gives 300. Returns 0 on empty input, and 0
     * when fewer length bytes remain than announced, leaving those bytes in the deque.
     */
    private static int readLength(ArrayDeque<Byte> buffer) {
        int result = 0;
		
        if (buffer.size() > 0) {
            if ((buffer.peek() & 0x80) == 0x80) {
                int octetCount = buffer.pop() & 0x7F;
                if (buffer.size() >= octetCount) {
                    long value = 0;
                    for (int i = 0; i < octetCount; i++) {
                        value = (value << 8) + (buffer.pop() & 0xFF);
                        // Caps the running value so the cast below cannot wrap to a negative
                        // length.
                        if (value > Integer.MAX_VALUE) {
                            value = Integer.MAX_VALUE;
                        }
                    }
                    result = (int) value;
                } else {
                    // Not enough bytes left to read the length octets.
                    result = 0;
                }
            } else {
                result = buffer.pop() & 0x7f;
            }
        }
        return result;
    }
	
	private String formatHeader() {
		if (tag != null) {
			return String.format("%s [%s]", this.getTag().toString(), this.getTag().getDescription());
		}
		return "";
	}
	
	public TlvNode find(TagPath path) {
		return this.find(path.getTags());
	}
	
	public TlvNode find(ArrayList<Integer> tagNumbers) {
		TlvNode result = null;
		
		ArrayList<TlvNode> found = this.findAll(tagNumbers);
		if (found.size() > 0) {
			result = found.get(0);
		}
			
		return result;
	}

	public TlvNode find(Integer... tagNumbers) {
		return this.find(new TagPath(tagNumbers));
	}
	
	public TlvTag getTag() {
		return this.tag;
	}
	
	protected String dump(String indent) {
		StringBuilder s = new StringBuilder();
		s.append(indent);
		s.append(formatHeader());

		// Nodes with their own value print it on the header line; others end the line and list
		// their children four spaces deeper.
		if (this.isConstructed()) {
			s.append(this.getText());
			s.append("\n");
		} else {
			s.append("\n");
			for (TlvNode n : children) {
				s.append(n.dump(indent + "    "));
			}
		}
		return s.toString();
	}
	
	public void addChild(TlvNode child) {
		if (child != null) {
			this.children.addLast(child);
		}
	}	
	
	public void setTag(TlvTag tag) {
		this.tag = tag;
	}
	
	/**
	 * Overwrites any tag the child already had, which parse relies on for the tagless node
	 * returned by its recursive call.
	 */
	public void addChild(TlvTag tag, TlvNode child) {
		
		child.setTag(tag);
		this.addChild(child);
	}
	
	public void addChild(TlvTag tag, byte[] data) {
		
		TlvNode child = new TlvNode(tag, data);
		this.children.addLast(child);
	}
	
    /**
     * True as soon as any path finds a node; false for an empty array.
     */
    public boolean matchesAny(TagPath[] ids) {
        boolean result = false;
        for (TagPath p : ids) {
            TlvNode node = this.find(p);
            if (node != null) {
                result = true;
            } else {
                result = false;
            }
            if (result) {
                break;
            }
        }
        return result;
    }
	
	/**
	 * True when the node has non-empty text or non-empty bytes, that is, when it carries its own
	 * value rather than children.
	 */
	public Boolean isConstructed() {
		boolean result = false;
		
		if (this.dataText != null && !this.dataText.equalsIgnoreCase("") ||
			this.data != null && this.data.length != 0) {
			return true;
		} 
		
		return result;
	}
	
	public ArrayList<TlvNode> findAll(TagPath path) {
		return this.findAll(path.getTags());
	}
	
	/**
	 * Matches the first tag number against direct children only, comparing the hex forms of the
	 * tag bytes; a match is returned when the path ends there, and otherwise searched with the
	 * rest of the path if it holds no value of its own. A null or empty path finds nothing.
	 */
	public ArrayList<TlvNode> findAll(ArrayList<Integer> tagNumbers) {
		ArrayList<TlvNode> result = new ArrayList<TlvNode>();
		
		if (tagNumbers == null || tagNumbers.size() == 0) {
			return result;
		}
		
		Integer tag = tagNumbers.get(0);
		TlvTag tagSearch = new TlvTag(tag);
		
		// Works on a copy so the caller's path list stays whole.
		ArrayList<Integer> newTree = (ArrayList<Integer>)tagNumbers.clone();
		newTree.remove(0);
		
		TlvNode[] temp = this.children.toArray(new TlvNode[0]);
		for (TlvNode node : temp) {	
			TlvTag nodeTag = node.getTag();
			if (nodeTag.matches(tagSearch)) {
				if (newTree.size() > 0 && !node.isConstructed()) {
					result.addAll(node.findAll(newTree));
				} else if (newTree.size() == 0) {
					result.add(node);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Counts tag bytes, content and the length field (one byte below 0x80, two below 0x100, three
	 * from there up), as encode writes them; 0x90 content bytes under a one-byte tag give 1 + 2 +
	 * 144 = 147.
	 */
	public int encodedSize() {
		int result = 0;

		if (this.tag != null) {
			result += this.tag.getSize();
		}
		
		int length = this.contentLength();
		
		result += length + 1;
		
		if (length >= 0x80) {
			result += 1;
		}

		if (length >= 0x100) {
			result += 1;
		}
		
		return result;
	}

	protected int contentLength() {
		int result = 0;
		
		if (this.isConstructed()) {
			result += this.getData().length;
		} else {
			TlvNode[] temp = this.children.toArray(new TlvNode[0]);
			for (TlvNode node : temp) {
				result += node.encodedSize();
			}
		}
		
		return result;
	}
	
	public byte[] encode() {
		ByteBuffer buffer = ByteBuffer.allocate(this.encodedSize());
		
		byte[] encodedTag = this.tag.getTagBytes();
		buffer.put(encodedTag);

		int lengthBytes = 0;		
		int length = this.contentLength();

		// With no content nothing follows the tag, and the last byte of the buffer, sized by
		// encodedSize with one length byte, stays zero, which reads back as length 0.
		if (length > 0) {
			if (length >= 0x80) {
				lengthBytes += 1;
			}

			if (length >= 0x100) {
				lengthBytes += 1;
			}

			if (lengthBytes > 0) {
				byte lengthPrefix = (byte)(0x80 + lengthBytes);
				buffer.put(lengthPrefix);
			}

			// Two length bytes are written big-endian by putShort, so 300 becomes 82 01 2C.
			if (lengthBytes == 2) {
				short ucLength = (short)length;
				buffer.putShort(ucLength);
			} else {
				byte ucLength = (byte)(length & 0xFF);
				buffer.put(ucLength);
			}

			if (this.isConstructed()) {
				buffer.put(this.getData());
			} else {
				for (TlvNode child: this.children) {
					buffer.put(child.encode());
				}
			}
		}
		
		return buffer.array();
	}
	
	public String getText() {
		String result = "";
		
		if (this.isConstructed()) {
			// Bytes whose first value lies from 0x33 to 0x7E are decoded once with the platform
			// charset and cached as text; other bytes give an empty string.
			if (this.dataText == null && this.data.length > 0 && (this.data[0] & 0xFF) > 0x32 && (this.data[0] & 0xFF) < 0x7F) {
				this.dataText = new String(this.data);
			}
			if (this.dataText != null) {
				result = this.dataText;
			}
		} else {
			StringBuilder s = new StringBuilder();
			for (TlvNode child: this.children) {
				s.append(child.getText());
			}
			result = s.toString();
		}
		return result;
	}
	
	/**
	 * Falls back to the text as ISO-8859-1 bytes and then to an empty array, so it never returns
	 * null.
	 */
	public byte[] getData() {
		byte[] result = new byte[]{};
		
		if (this.data != null) {
			result = this.data;
		} else if (this.dataText != null) {
			try {
				result = this.dataText.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException ex) {
				
			}
		}
		return result;
	}
	
	@Override
    public String toString() {
		return this.dump("");
    }	
}
