insert into S2.NOTE (id, text) values (100, 'from script');
