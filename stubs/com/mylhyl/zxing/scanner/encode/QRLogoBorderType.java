// Stand-in for com.mylhyl.zxing.scanner.encode.QRLogoBorderType of the QR library
// com.mylhyl:zxingscanner, which no registry serves any more. Only the type the app uses.
package com.mylhyl.zxing.scanner.encode;

public enum QRLogoBorderType {
    RECTANGLE
}
