package com.bribetec.kiosk

data class SavedUsbIdentity(val vendor:Int,val product:Int,val serial:String){
// The serial is only compared when permission is granted and a serial was saved
fun matches(vendor:Int,product:Int,permission:Boolean,serial:String?):Boolean=this.vendor==vendor&&this.product==product&&(!permission||this.serial.isBlank()||this.serial==serial)
/**
 * Limit 3 keeps colons inside the serial, so "1:2:A:B" gives serial "A:B".
 */
companion object{fun parse(value:String):SavedUsbIdentity?{val parts=value.split(':',limit=3);if(parts.size!=3)return null
// A non-numeric vendor or product yields null.
val vendor=parts[0].toIntOrNull()?:return null;val product=parts[1].toIntOrNull()?:return null
return SavedUsbIdentity(vendor,product,parts[2])}}}
