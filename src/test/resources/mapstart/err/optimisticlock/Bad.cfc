component persistent="true" optimisticlock="sometimes" {
	property name="id" fieldtype="id";
}
