component persistent="true" {
	property name="id" fieldtype="id" generator="increment";
	property name="title";
	property name="pages" ormtype="integer";
	property name="artist" fieldtype="many-to-one" cfc="Artist" lazy="true";
	property name="tags" fieldtype="many-to-many" cfc="Tag" linkTable="ALBUM_TAG" fkcolumn="ALBUMID" inverseJoinColumn="TAGID" singularName="tag";
	property name="cover" fieldtype="one-to-one" cfc="Cover" fkcolumn="COVERID" cascade="all";
}
