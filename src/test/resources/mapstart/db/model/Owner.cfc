component persistent="true" table="OWNERS" {
}
