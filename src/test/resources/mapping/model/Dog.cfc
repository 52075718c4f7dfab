component persistent="true" extends="Animal" joinColumn="animalId" {
	property name="breed";
}
