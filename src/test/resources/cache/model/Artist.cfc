component persistent="true" table="CR_ARTIST" cacheuse="read-write" cachename="artists" {
	property name="id" fieldtype="id" ormtype="integer" generator="assigned";
	property name="name";
	property name="works" fieldtype="one-to-many" cfc="Work" fkcolumn="ARTISTID" cacheuse="nonstrict-read-write" cachename="works";
}
