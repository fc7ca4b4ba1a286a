package crypto;

public class TextUtil{
	private boolean isWindows;

	/**
	 * This class provides OS-independent converions between the
	 * messed-up byte representations of Java around the planet.
	 *
	 */
        public TextUtil()
        {
            byte [] bTest = new byte[1];


            bTest[0] = (byte) 0x88;
            // Byte 0x88 is decoded with the default charset. If it comes back as char 0x88, bytes
            // map one to one and String.getBytes is used.
            if(new String( bTest ).charAt( 0 ) == 0x88 )
            {
                isWindows = false;
            }
            else
            {
                isWindows = true;
            }
        }


        /**
         * Produces an array of bytes representing the platform-specific
         * form of the passed-in String.  Works on Windows and other;
         * should only be called when the conversion
         * is to be done prior to a byte manipulation operation (like RSA)
         * such as a message block before transmission encoding.
         *
         */
        public byte[] getBytes( String str )
        {
         	byte[]	ret;

         	if( isWindows )
         	{
         		ret = new byte[ str.length() ];
         		for( int i = 0; i < str.length(); i++ )
         		{
         			// Chars below 0x80 are copied as is. Higher ones keep only their low byte, so
         			// char 0xE9 becomes byte -23.
         			if( str.charAt(i) < 0x80 ) {
         				ret[i] = (byte) str.charAt(i);
         			} else {
         				ret[i] = (byte) ( str.charAt(i) - 0x100 );
         				}
         		}
         		return ret;
         	} else {
         		return str.getBytes();
         		}
        }
}
