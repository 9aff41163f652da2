package reader;

import my.gov.norlenix.smbips.lib.webapp.component.QRScanner;

// The READER module's reader: the same QR reader, answered through bsReaderCallback
public class ReaderActivity extends QRScanner {
}
