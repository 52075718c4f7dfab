component persistent="true" extends="Vehicle" discriminatorValue="bike" joinColumn="vehicleId" {
	property name="gears" ormtype="int";
}
