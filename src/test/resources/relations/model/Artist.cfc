component persistent="true" {
	property name="id" fieldtype="id" generator="increment";
	property name="name" unique="true";
	property name="albums" fieldtype="one-to-many" cfc="Album" inverse="true" cascade="all-delete-orphan" orderBy="title desc" singularName="album" lazy="extra" batchSize="5";
	property name="bigAlbums" fieldtype="one-to-many" cfc="Album" fkcolumn="artist_id" inverse="true" onDelete="cascade" where="pages > 100" readOnly="true" lazy="false";
	property name="photos" fieldtype="one-to-many" cfc="Photo" type="struct" structKeyColumn="SLOT" structKeyType="int" fkcolumn="ARTISTID" cascade="all" singularName="photo" lazy="true";
	property name="prints" fieldtype="one-to-many" cfc="Photo" type="struct" structKeyColumn="WEIGHT" structKeyType="float" fkcolumn="PRINTOF" cascade="all" singularName="print";
	property name="awards" fieldtype="one-to-many" cfc="Award" linkTable="ARTIST_AWARD" inverse="true";
	property name="tags" fieldtype="one-to-many" cfc="Tag" fkcolumn="CREATOR" mappedBy="name" inverse="true";
	property name="bio" fieldtype="one-to-one" cfc="Bio" cascade="all";
}
