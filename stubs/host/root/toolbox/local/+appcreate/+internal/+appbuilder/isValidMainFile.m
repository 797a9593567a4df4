function [ok, message] = isValidMainFile(file)
% Stand-in for the host's function appcreate.internal.appbuilder.isValidMainFile: whether the file
% can be the main file of an app (an existing .m or .mlapp file whose name is a valid function
% name), and if not, why.
[~, name, ext] = fileparts(file);
ok = exist(file, 'file') == 2 && any(strcmpi(ext, {'.m', '.mlapp'})) && isvarname(name);
if ok
    message = '';
else
    message = sprintf(['''%s'' cannot be the main file of an app. The main file must be an existing ' ...
                       '.m or .mlapp file whose name is a valid function name.'], file);
end
end
