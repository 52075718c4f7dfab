-- seed rows
insert into TOY (id, name) values (100, 'seeded');
