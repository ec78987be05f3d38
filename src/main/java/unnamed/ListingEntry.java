package unnamed;

public class ListingEntry
{
  public int address;
  public String label;

  public ListingEntry(int address, String label)
  {
    this.address = address;
    this.label = label;
  }

  public void appendLine(StringBuffer sb)
  {
    // Adding 0x10000 and dropping one digit gives the address as four hex digits, e.g. 0x1a
    // becomes "001a".
    sb.append(Integer.toHexString(0x10000+address).substring(1));
    sb.append("  ");
    sb.append(label);
    // Pads the label to 22 characters; a longer label throws.
    sb.append("                      ".substring(label.length()));
  }
}
