-- Stand-in for the database server's raster schema, on PostgreSQL: the object type, the
-- catalogue of raster objects and the sdo_geor functions that the viewer calls. Idempotent.
do $$ begin
  if not exists (select 1 from pg_type where typname = 'sdo_georaster') then
    create type sdo_georaster as (rastertype int, spatialextent text, rasterdatatable varchar(32),
                                  rasterid int, metadata text);
  end if;
end $$;

create table if not exists all_sdo_geor_sysdata (table_name varchar(32), column_name varchar(32),
                                                 raster_id int, rdt_table_name varchar(32));
create schema if not exists sdo_geor;

create or replace function sdo_geor.getid(g sdo_georaster) returns text as $$
  select (xpath('/georasterMetadata/objectInfo/ID/text()', g.metadata::xml))[1]::text
$$ language sql stable;

-- The cell (band b, row r, column c) of pyramid level plevel, decoded by the cell depth from the
-- big-endian BSQ block that holds it.
create or replace function sdo_geor.getcellvalue(g sdo_georaster, plevel int, r int, c int, b int)
  returns double precision as $$
declare
  m xml := g.metadata::xml;
  depth text := (xpath('//rasterInfo/cellDepth/text()', m))[1]::text;
  rbs int := (xpath('//blocking/rowBlockSize/text()', m))[1]::text::int;
  cbs int := (xpath('//blocking/columnBlockSize/text()', m))[1]::text::int;
  bbs int := (xpath('//blocking/bandBlockSize/text()', m))[1]::text::int;
  n int := case depth when '8BIT_U' then 1 when '16BIT_U' then 2 when '16BIT_S' then 2
                      when '32BIT_S' then 4 when '32BIT_REAL' then 4 else 8 end;
  blk bytea;
  v numeric := 0;
  e numeric;
  f numeric;
begin
  execute format('select rasterblock from %I where rasterid = $1 and pyramidlevel = $2 and '
                 'bandblocknumber = $3 and rowblocknumber = $4 and columnblocknumber = $5',
                 lower(g.rasterdatatable))
    into blk using g.rasterid, plevel, b / bbs, r / rbs, c / cbs;
  if blk is null then
    return null;
  end if;
  for i in 0 .. n - 1 loop
    v := v * 256 + get_byte(blk, (((b % bbs) * rbs + r % rbs) * cbs + c % cbs) * n + i);
  end loop;
  if depth in ('8BIT_U', '16BIT_U') then
    return v;
  elsif depth in ('16BIT_S', '32BIT_S') then
    return case when v >= 2 ^ (n * 8 - 1) then v - 2 ^ (n * 8) else v end;
  elsif n = 4 then
    e := trunc(v / 2.0 ^ 23) % 256;
    f := v % 2.0 ^ 23;
    v := case when e = 0 then f * 2 ^ (-149) else (1 + f / 2 ^ 23) * 2 ^ (e - 127) end
         * case when v >= 2 ^ 31 then -1 else 1 end;
  else
    e := trunc(v / 2.0 ^ 52) % 2048;
    f := v % 2.0 ^ 52;
    v := case when e = 0 then f * 2 ^ (-1074::numeric) else (1 + f / 2 ^ 52) * 2 ^ (e - 1023) end
         * case when v >= 2 ^ 63 then -1 else 1 end;
  end if;
  return v;
end $$ language plpgsql stable;
